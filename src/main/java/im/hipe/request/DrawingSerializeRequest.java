/*
 * Serializes a drawing stack to SVG text, writes it to a new file in the application cache
 * directory and returns a file URL pointing to it. No network call is made, even though the work
 * runs through the SpiceRequest loading method.
 */
package im.hipe.request;

import android.content.Context;
import android.util.Log;

import com.octo.android.robospice.request.SpiceRequest;

import im.hipe.application.HipeApplication;
import im.hipe.drawing.DrawingSerialization;
import im.hipe.drawing.DrawingStack;
import im.hipe.model.UrlResponse;

import java.io.File;

import org.apache.commons.io.FileUtils;

public class DrawingSerializeRequest extends SpiceRequest<UrlResponse> {

    private DrawingStack mDrawingStack;

    public DrawingSerializeRequest(DrawingStack drawingStack) {
        super(UrlResponse.class);
        mDrawingStack = drawingStack;
    }

    @Override
    public UrlResponse loadDataFromNetwork() throws Exception {
        // Uses the application singleton as the context, so no context has to be passed in.
        Context context = HipeApplication.getInstance();

        DrawingSerialization ds = new DrawingSerialization(context);

        String svg = ds.serialize(mDrawingStack);

        Log.v("hipe", "serialized svg: " + svg);

        File cacheDir = HipeApplication.getCache();
        // The file name is the current time in milliseconds plus ".svg"; for example, a clock
        // value of 1234 gives "1234.svg".
        File svgFile = new File(cacheDir, System.currentTimeMillis() + ".svg");
        svgFile.createNewFile();
        FileUtils.writeStringToFile(svgFile, svg);

        // Reads the file back so the log shows what was actually stored on disk, not just the
        // in-memory string.
        Log.v("hipe", "serialized svg: " + FileUtils.readFileToString(svgFile));


        UrlResponse urlResponse = new UrlResponse();
        urlResponse.url = "file:///" + svgFile.getAbsolutePath();

        return urlResponse;
    }
}
