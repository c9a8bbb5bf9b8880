package im.hipe.device;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * The start: runs the app under Robolectric (its host) against the local server, and lets a user
 * drive it with commands on standard input (see Host). The input's end ends the run. With
 * -Dhipe.log=true the app's log goes to standard error.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(shadows = {DeviceCamera.class, DeviceRecorder.class, DeviceMetadata.class})
public class Launcher {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.method(Launcher.class, "run"));
        for (org.junit.runner.notification.Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        if (Boolean.getBoolean("hipe.log")) {
            // the app's log (android.util.Log) on standard error
            org.robolectric.shadows.ShadowLog.stream = System.err;
        }
        Host host = new Host(System.out);
        host.start();
        host.repl(new BufferedReader(new InputStreamReader(System.in)));
        host.stop();
    }
}
