package im.hipe.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import im.hipe.server.LocalServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of the start, doing for the app what Android would: the local server and the
 * server setting, the app's services bound, the launcher activity started, an activity stack with
 * results, the main looper run while background threads work, and a finger and keyboard driven by
 * text commands (tap, type, send, row, pull, drag, pinch, hold, page, back, pick, net, storage,
 * restart, wait, shot, home, register, push, notification). After each command it describes
 * the screen: the current activity, its visible texts, a dialog, toasts, and what was started
 * outside the app.
 */
public class Host {

    /** One activity of the stack, and who is waiting for its result. */
    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        final Entry parent;
        final int requestCode;

        Entry(ActivityController<? extends Activity> controller, Entry parent, int requestCode) {
            this.controller = controller;
            this.parent = parent;
            this.requestCode = requestCode;
        }

        Activity activity() {
            return controller.get();
        }
    }

    private PrintStream mOut;
    private final Application mApp;
    private final List<Entry> mStack = new ArrayList<>();
    /** Intents the app started for other apps, newest last. */
    public final List<Intent> outside = new ArrayList<>();
    /** Millis without changes after which the app counts as settled. */
    private static final long QUIET = 300;
    private LocalServer mServer;
    private Activity mProbe;
    private final java.util.Map<String, ServiceController<? extends Service>> mServices = new java.util.HashMap<>();
    private int mStartId;
    /** Wall clock millis up to which the device's clock has run. */
    private long mClock = System.currentTimeMillis();
    private int mToasts;
    private Dialog mDialog;

    public Host(PrintStream out) {
        mOut = out;
        mApp = RuntimeEnvironment.getApplication();
    }

    public LocalServer server() {
        return mServer;
    }

    /**
     * Starts the local server, points the app at it, binds the app's services and starts the
     * launcher activity.
     */
    public void start() throws IOException {
        // The native graphics runtime looks up its Java classes once, on first use; done from a
        // background thread (the image loader's) that lookup fails and ends the process.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
        // Each connection of the app is its own: none is kept to be reused after the network has
        // gone off and on (a phone loses its connections with its network).
        System.setProperty("http.keepAlive", "false");
        mServer = LocalServer.start(0);
        System.setProperty("hipe.server", mServer.getBaseUrl());
        mOut.println("server: " + mServer.getBaseUrl());
        Services.bind(mApp, im.hipe.camera.MediaSaveService.class);
        Robolectric.setupContentProvider(AddressBook.class, android.provider.ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(Media.class, android.provider.MediaStore.AUTHORITY);
        // the device's camera (with DeviceCamera and DeviceRecorder as its sensor and recorder),
        // its storage, and the permissions its user has granted
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        android.hardware.Camera.CameraInfo back = new android.hardware.Camera.CameraInfo();
        back.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, back);
        org.robolectric.shadows.ShadowCamcorderProfile.addProfile(0, android.media.CamcorderProfile.QUALITY_480P,
                org.robolectric.shadows.ShadowCamcorderProfile.createProfile(10, 2, 1500000, 30, 720, 480, 2, 2, 96000, 44100, 2,
                        android.media.CamcorderProfile.QUALITY_480P));
        shadowOf(mApp).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.INTERNET);
        storage("ok");
        PushService.install(mApp);
        // the apps the device has that the app shares to (Facebook's own app is not among them)
        for (String app : new String[]{"com.instagram.android", "com.whatsapp", "com.vkontakte.android", "com.twitter.android"}) {
            android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
            info.packageName = app;
            info.applicationInfo = new android.content.pm.ApplicationInfo();
            info.applicationInfo.packageName = app;
            shadowOf(mApp.getPackageManager()).installPackage(info);
        }
        Intent launch = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        mApp.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        settle(QUIET);
    }

    /**
     * The app's process ends and the user starts it again from the launcher: the stack is gone,
     * what the app keeps on disc stays, and the application object is created anew.
     */
    public void restart() {
        for (int i = mStack.size() - 1; i >= 0; i--) {
            finishEntry(mStack.get(i));
        }
        mStack.clear();
        im.hipe.Storage.instance = null;
        mApp.onCreate();
        Intent launch = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        mApp.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public void stop() {
        for (int i = mStack.size() - 1; i >= 0; i--) {
            finishEntry(mStack.get(i));
        }
        mStack.clear();
        for (ServiceController<? extends Service> service : mServices.values()) {
            service.destroy();
        }
        mServer.stop();
    }

    /** The activity on top, or null. */
    public Activity top() {
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).activity();
    }

    /** The dialog on screen, or null. */
    public Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /**
     * Reads commands until the input ends. Between commands the app keeps running; when it
     * changes the screen by itself (an answer from the server, a timer), the screen is printed.
     */
    public void repl(java.io.BufferedReader in) throws IOException, InterruptedException {
        final java.util.concurrent.BlockingQueue<String> lines = new java.util.concurrent.LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try {
                String line;
                while ((line = in.readLine()) != null) {
                    lines.put(line);
                }
            } catch (IOException | InterruptedException e) {
                // the input is gone
            }
            lines.add(END);
        }, "host-input");
        reader.setDaemon(true);
        reader.start();
        describe();
        while (true) {
            String line = lines.poll(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (line == null) {
                if (step() || dialog() != mDialog || ShadowToast.shownToastCount() > mToasts) {
                    settle(QUIET);
                    describe();
                } else if (System.currentTimeMillis() > mLooked + 250) {
                    // the app changed what it shows by itself (not only a number that counts)
                    mLooked = System.currentTimeMillis();
                    if (!shown().equals(mShown)) {
                        describe();
                    }
                }
                continue;
            }
            if (line == END) {
                return;
            }
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            mOut.println("> " + line);
            try {
                command(line);
            } catch (RuntimeException e) {
                mOut.println("error: " + e);
            }
            describe();
        }
    }

    private static final String END = new String("end of input");

    /** Runs one command and lets the app settle. */
    public void command(String line) {
        String[] words = line.trim().split("\\s+", 3);
        String verb = words[0];
        switch (verb) {
            case "tap":
                tap(rest(line, 1));
                break;
            case "type":
                type(words[1], rest(line, 2));
                break;
            case "send": {
                TextView view = (TextView) find(words[1]);
                int action = view.getImeOptions() & EditorInfo.IME_MASK_ACTION;
                view.onEditorAction(action == EditorInfo.IME_ACTION_UNSPECIFIED ? EditorInfo.IME_ACTION_DONE : action);
                break;
            }
            case "row":
                row(words[1], rest(line, 2));
                break;
            case "pull":
                pull(find(words[1]));
                break;
            case "drag": {
                String[] by = rest(line, 2).split("\\s+");
                drag(find(words[1]), Float.parseFloat(by[0]), Float.parseFloat(by[1]));
                break;
            }
            case "pinch":
                pinch(find(words[1]), Float.parseFloat(words[2]));
                break;
            case "net":
                net("on".equals(words[1]));
                break;
            case "storage":
                storage(words[1]);
                break;
            case "pick":
                pick(words[1]);
                break;
            case "hold":
                hold(find(words[1]), Long.parseLong(words[2]));
                break;
            case "page":
                // the page turns at once: the view system here does not draw animation frames
                ((ViewPager) find(words[1])).setCurrentItem(Integer.parseInt(words[2]), false);
                break;
            case "back":
                top().onBackPressed();
                break;
            case "restart":
                restart();
                break;
            case "wait":
                settle(Long.parseLong(words[1]));
                return;
            case "shot":
                shot(words[1]);
                return;
            case "home":
                // the Home key: the app goes to the background
                mStack.get(mStack.size() - 1).controller.pause().stop();
                mHome = true;
                break;
            case "register":
                mOut.println("registration id: " + PushService.register(mApp, outside));
                break;
            case "push":
                PushService.push(mApp, rest(line, 1));
                break;
            case "notification":
                NotificationShade.act(mApp, words[1], rest(line, 2));
                break;
            default:
                throw new IllegalArgumentException("unknown command " + verb);
        }
        settle(QUIET);
    }

    /**
     * Taps a row of a list: by position, or the first row that shows the text; in a strip of
     * items that is not a list (a colour tape), the item at that position.
     */
    public void row(String id, String which) {
        View found = find(id);
        AdapterView<?> list = adapterView(found);
        if (list == null && found instanceof ViewGroup) {
            touch(((ViewGroup) found).getChildAt(Integer.parseInt(which)));
            return;
        }
        int position = which.matches("\\d+") ? Integer.parseInt(which) : -1;
        for (int i = 0; position < 0 && i < list.getCount(); i++) {
            View view = list.getAdapter().getView(i, null, list);
            if (withText(view, which, false) != null) {
                position = i;
            }
        }
        if (position < 0) {
            throw new IllegalArgumentException("no row " + which);
        }
        // the finger scrolls the row into view first
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
    }

    /** A finger on the middle of the view moves by (dx, dy) dp and lifts. */
    public void drag(View view, float dx, float dy) {
        float density = view.getResources().getDisplayMetrics().density;
        float[] center = center(view);
        gesture(view.getRootView(), new float[][]{center}, new float[][]{{center[0] + dx * density, center[1] + dy * density}});
    }

    /**
     * One finger holds the middle of the view while a second one, further out, moves away
     * (factor over 1) or closer, and both lift.
     */
    public void pinch(View view, float factor) {
        float[] c = center(view);
        // far enough apart for the platform's smallest pinch span (27 mm)
        float far = 30 * view.getResources().getDisplayMetrics().xdpi / 25.4f;
        gesture(view.getRootView(), new float[][]{c, {c[0] + far, c[1]}},
                new float[][]{c, {c[0] + far * factor, c[1]}});
    }

    private static float[] center(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new float[]{at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f};
    }

    /** Fingers go down at the starting points, move in steps to the end points, and lift. */
    private void gesture(View root, float[][] from, float[][] to) {
        int fingers = from.length;
        android.view.MotionEvent.PointerProperties[] properties = new android.view.MotionEvent.PointerProperties[fingers];
        for (int i = 0; i < fingers; i++) {
            properties[i] = new android.view.MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = android.view.MotionEvent.TOOL_TYPE_FINGER;
        }
        long down = android.os.SystemClock.uptimeMillis();
        int steps = 10;
        for (int step = 0; step <= steps + 1; step++) {
            float f = Math.min(step, steps) / (float) steps;
            android.view.MotionEvent.PointerCoords[] coords = new android.view.MotionEvent.PointerCoords[fingers];
            for (int i = 0; i < fingers; i++) {
                coords[i] = new android.view.MotionEvent.PointerCoords();
                coords[i].x = from[i][0] + (to[i][0] - from[i][0]) * f;
                coords[i].y = from[i][1] + (to[i][1] - from[i][1]) * f;
                coords[i].pressure = 1;
                coords[i].size = 1;
            }
            if (step == 0) {
                for (int n = 1; n <= fingers; n++) {
                    int action = n == 1 ? android.view.MotionEvent.ACTION_DOWN
                            : android.view.MotionEvent.ACTION_POINTER_DOWN | ((n - 1) << android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT);
                    dispatch(root, down, action, n, properties, coords);
                }
            } else if (step <= steps) {
                dispatch(root, down, android.view.MotionEvent.ACTION_MOVE, fingers, properties, coords);
            } else {
                for (int n = fingers; n >= 1; n--) {
                    int action = n == 1 ? android.view.MotionEvent.ACTION_UP
                            : android.view.MotionEvent.ACTION_POINTER_UP | ((n - 1) << android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT);
                    dispatch(root, down, action, n, properties, coords);
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
        }
    }

    private static void dispatch(View root, long down, int action, int pointers,
            android.view.MotionEvent.PointerProperties[] properties, android.view.MotionEvent.PointerCoords[] coords) {
        android.view.MotionEvent event = android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), action,
                pointers, properties, coords, 0, 0, 1, 1, 0, 0, android.view.InputDevice.SOURCE_TOUCHSCREEN, 0);
        root.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * The device's network: while it is off the connectivity service reports no network and the
     * app's connections to the server go unanswered.
     */
    public void net(boolean on) {
        android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager) mApp.getSystemService(
                android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(on ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED) : null);
        mServer.setReachable(on);
    }

    /** The device's storage: "ok" (a gigabyte free), "low" (ten megabytes) or "none" (removed). */
    public void storage(String state) {
        File external = android.os.Environment.getExternalStorageDirectory();
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(
                "none".equals(state) ? android.os.Environment.MEDIA_REMOVED : android.os.Environment.MEDIA_MOUNTED);
        int blocks = "low".equals(state) ? 10 * 1024 * 1024 / org.robolectric.shadows.ShadowStatFs.BLOCK_SIZE
                : 1024 * 1024 * 1024 / org.robolectric.shadows.ShadowStatFs.BLOCK_SIZE;
        org.robolectric.shadows.ShadowStatFs.registerStats(external, blocks * 2, blocks, blocks);
    }

    /** A finger holds the view down for a while, the app running meanwhile, and lifts. */
    public void hold(View view, long millis) {
        float[] c = center(view);
        View root = view.getRootView();
        long down = android.os.SystemClock.uptimeMillis();
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, c[0], c[1], 0));
        settle(millis);
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(),
                android.view.MotionEvent.ACTION_UP, c[0], c[1], 0));
    }

    /**
     * The user answers the picker or camera app that the app started for a result: with this
     * file (a picker hands its content: URI from the media store, a camera app writes the picture
     * where it was asked to), or with "none" to come back with nothing.
     */
    public void pick(String path) {
        if (mWaiting == null) {
            throw new IllegalStateException("no picker or camera app is open");
        }
        Waiting waiting = mWaiting;
        mWaiting = null;
        Intent request = waiting.intent;
        if (Intent.ACTION_CHOOSER.equals(request.getAction())) {
            request = request.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        int result = Activity.RESULT_CANCELED;
        Intent data = null;
        if (!"none".equals(path)) {
            try {
                File file = new File(path);
                Uri output = request.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
                if (output != null) {
                    java.nio.file.Files.copy(file.toPath(), new File(output.getPath()).toPath(),
                            java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                } else {
                    data = new Intent().setData(Media.add(mApp, file));
                }
                result = Activity.RESULT_OK;
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        // an activity recreated meanwhile (the device turned) gets the answer in its new instance
        Activity activity = waiting.activity.isDestroyed() ? top() : waiting.activity;
        shadowOf(activity).callOnActivityResult(waiting.requestCode, result, data);
    }

    /** An app of the device that one of this app's activities waits on for a result. */
    private static final class Waiting {
        final Activity activity;
        final int requestCode;
        final Intent intent;

        Waiting(Activity activity, int requestCode, Intent intent) {
            this.activity = activity;
            this.requestCode = requestCode;
            this.intent = intent;
        }
    }

    private Waiting mWaiting;

    /** A finger pulls the view down from its top and lets go. */
    public void pull(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + 10;
        long down = android.os.SystemClock.uptimeMillis();
        View root = view.getRootView();
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 20; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(),
                    android.view.MotionEvent.ACTION_MOVE, x, y + step * 30, 0));
        }
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(),
                android.view.MotionEvent.ACTION_UP, x, y + 600, 0));
    }

    private static String rest(String line, int skip) {
        String[] words = line.trim().split("\\s+", skip + 1);
        return words.length > skip ? words[skip] : "";
    }

    /**
     * Taps a view by id name or by its text (a button of the dialog on screen first), or a link
     * inside a text.
     */
    public void tap(String what) {
        Dialog dialog = dialog();
        if (dialog instanceof AlertDialog) {
            for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                View button = ((AlertDialog) dialog).getButton(which);
                if (button instanceof TextView && button.isShown()
                        && ((TextView) button).getText().toString().equalsIgnoreCase(what)) {
                    touch(button);
                    return;
                }
            }
        }
        View view = findIn(roots(), what);
        if (view == null) {
            ClickableSpan span = findLink(roots(), what);
            if (span == null) {
                throw new IllegalArgumentException("nothing to tap: " + what);
            }
            return;
        }
        touch(view);
    }

    /** A finger touches the middle of the view and lifts. */
    private void touch(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View root = view.getRootView();
        long down = android.os.SystemClock.uptimeMillis();
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(),
                android.view.MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Clears the field, focuses it and types the text key by key into whichever field has the
     * focus.
     */
    public void type(String id, String text) {
        View view = find(id);
        ((EditText) view).getText().clear();
        view.requestFocus();
        for (char c : text.toCharArray()) {
            View focus = view.getRootView().findFocus();
            EditText field = (EditText) (focus instanceof EditText ? focus : view);
            int at = Math.max(field.getSelectionStart(), 0);
            field.getText().replace(at, Math.max(field.getSelectionEnd(), at), String.valueOf(c));
            Robolectric.flushForegroundThreadScheduler();
        }
    }

    /** A visible view by id name or text. */
    public View find(String what) {
        View view = findIn(roots(), what);
        if (view == null) {
            throw new IllegalArgumentException("no view " + what + " on " + name(top()));
        }
        return view;
    }

    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        Dialog dialog = dialog();
        if (dialog != null) {
            roots.add(dialog.getWindow().getDecorView());
        }
        if (top() != null) {
            roots.add(top().getWindow().getDecorView());
        }
        return roots;
    }

    private View findIn(List<View> roots, String what) {
        int id = mApp.getResources().getIdentifier(what, "id", mApp.getPackageName());
        if (id == 0) {
            id = mApp.getResources().getIdentifier(what, "id", "android");
        }
        for (View root : roots) {
            View byId = id == 0 ? null : shownWithId(root, id);
            if (byId != null) {
                return byId;
            }
            View byText = withText(root, what);
            if (byText != null) {
                return byText;
            }
        }
        return null;
    }

    /** Whether the view is on the screen: shown, and not scrolled or slid out of sight. */
    private static boolean onScreen(View view) {
        return view.isShown() && view.getGlobalVisibleRect(new android.graphics.Rect());
    }

    private static View shownWithId(View view, int id) {
        if (!onScreen(view)) {
            return null;
        }
        if (view.getId() == id) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = shownWithId(group.getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View withText(View view, String text) {
        return withText(view, text, true);
    }

    private static View withText(View view, String text, boolean shownOnly) {
        if (shownOnly && !onScreen(view)) {
            return null;
        }
        CharSequence shown = textOf(view);
        if (shown != null && shown.toString().trim().equalsIgnoreCase(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = withText(group.getChildAt(i), text, shownOnly);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The text a view shows: a TextView's, or that of a custom text view with getText(). */
    private static CharSequence textOf(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText();
        }
        try {
            Object text = view.getClass().getMethod("getText").invoke(view);
            return text instanceof CharSequence ? (CharSequence) text : null;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /** Clicks the link with this text inside a visible text, and returns it. */
    private static ClickableSpan findLink(List<View> roots, String text) {
        for (View root : roots) {
            ClickableSpan span = findLink(root, text);
            if (span != null) {
                return span;
            }
        }
        return null;
    }

    private static ClickableSpan findLink(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText() instanceof Spanned) {
            Spanned spanned = (Spanned) ((TextView) view).getText();
            for (ClickableSpan span : spanned.getSpans(0, spanned.length(), ClickableSpan.class)) {
                String linkText = spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString();
                if (linkText.trim().equalsIgnoreCase(text)) {
                    span.onClick(view);
                    return span;
                }
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ClickableSpan span = findLink(group.getChildAt(i), text);
                if (span != null) {
                    return span;
                }
            }
        }
        return null;
    }

    private static AdapterView<?> adapterView(View view) {
        if (view instanceof AdapterView) {
            return (AdapterView<?>) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                AdapterView<?> found = adapterView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Runs the main looper with the device's clock in step with the wall clock, taking started
     * and finished activities and started services in, until the app's requests and push work are
     * done and nothing has changed for the given time (30 s at the most).
     */
    public void settle(long quietMillis) {
        long quietSince = System.currentTimeMillis();
        long giveUp = quietSince + 30000;
        while ((System.currentTimeMillis() - Math.max(quietSince, mServer.lastAnswered()) < quietMillis
                || mServer.isBusy() || Services.busy() || awake()) && System.currentTimeMillis() < giveUp) {
            if (step()) {
                quietSince = System.currentTimeMillis();
            }
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Whether the app keeps the device awake: its push service works on an intent. */
    private static boolean awake() {
        android.os.PowerManager.WakeLock lock = org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock();
        return lock != null && lock.isHeld();
    }

    /**
     * Runs what is due on the main looper, with the device's clock brought up to the wall clock,
     * and takes started and finished activities and started services in.
     *
     * @return whether activities or services changed
     */
    private boolean step() {
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(Math.max(0, now - mClock)));
        mClock = now;
        drawFrame();
        surfaces();
        return takeStartedActivities() | takeFinishedActivities() | takeStartedServices();
    }

    private boolean takeStartedActivities() {
        boolean changed = false;
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(probe()).getNextStartedActivityForResult()) != null) {
            changed = true;
            startActivity(started.intent, started.requestCode);
        }
        return changed;
    }

    /** Creates the app's services that the app starts (once each) and hands them the intent. */
    private boolean takeStartedServices() {
        boolean changed = false;
        Intent intent;
        while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
            changed = true;
            ComponentName component = intent.getComponent();
            if (component == null || !mApp.getPackageName().equals(component.getPackageName())) {
                outside.add(intent);
                mOut.println("started outside the app: " + describe(intent));
                continue;
            }
            ServiceController<? extends Service> service = mServices.get(component.getClassName());
            if (service == null) {
                try {
                    @SuppressWarnings("unchecked")
                    Class<? extends Service> type = (Class<? extends Service>) Class.forName(component.getClassName());
                    service = Robolectric.buildService(type, intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                mServices.put(component.getClassName(), service);
            }
            service.withIntent(intent).startCommand(0, ++mStartId);
        }
        return changed;
    }

    /** Any activity's shadow reads the one list of started activities. */
    private Activity probe() {
        if (mProbe == null) {
            mProbe = Robolectric.buildActivity(Activity.class).get();
        }
        return mProbe;
    }

    private void startActivity(Intent intent, int requestCode) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            android.content.pm.ResolveInfo info = mApp.getPackageManager().resolveActivity(intent, 0);
            if (info != null && mApp.getPackageName().equals(info.activityInfo.packageName)) {
                component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            }
        }
        if (component == null || !mApp.getPackageName().equals(component.getPackageName())) {
            outside.add(intent);
            mOut.println("started outside the app: " + describe(intent));
            if (requestCode >= 0 && top() != null) {
                mWaiting = new Waiting(top(), requestCode, intent);
                mOut.println("(it waits for an answer: pick <file> or pick none)");
            }
            return;
        }
        int launchMode;
        try {
            launchMode = mApp.getPackageManager().getActivityInfo(component, 0).launchMode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("not in the manifest: " + component.getClassName());
        }
        int flags = intent.getFlags();
        Entry top = mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
        // from the background (a notification): the top is stopped already
        boolean stopped = mHome;
        mHome = false;
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (int i = mStack.size() - 1; i >= 0; i--) {
                finishEntry(mStack.get(i));
            }
            mStack.clear();
            top = null;
        } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            int found = indexOf(component.getClassName());
            if (found >= 0) {
                while (mStack.size() > found + 1) {
                    finishEntry(mStack.remove(mStack.size() - 1));
                }
                top = mStack.get(found);
                if ((flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) == 0 && launchMode != ActivityInfo.LAUNCH_SINGLE_TOP) {
                    finishEntry(mStack.remove(found));
                    top = mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
                }
            }
        }
        boolean singleTop = (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
        if (top != null && singleTop && top.activity().getClass().getName().equals(component.getClassName())) {
            if (!stopped) {
                top.controller.pause();
            }
            top.controller.newIntent(intent);
            if (stopped) {
                top.controller.restart();
            }
            top.controller.resume();
            return;
        }
        if (top != null && !stopped && !top.activity().isFinishing()) {
            top.controller.pause().stop();
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
            intent.setComponent(component);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            if (requestCode >= 0 && top != null) {
                // started for a result, it knows who called it
                shadowOf(controller.get()).setCallingActivity(top.activity().getComponentName());
                shadowOf(controller.get()).setCallingPackage(mApp.getPackageName());
            }
            Entry entry = new Entry(controller, requestCode >= 0 ? top : null, requestCode);
            mStack.add(entry);
            controller.setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private int indexOf(String className) {
        for (int i = mStack.size() - 1; i >= 0; i--) {
            if (mStack.get(i).activity().getClass().getName().equals(className)) {
                return i;
            }
        }
        return -1;
    }

    /** Takes finishing activities off the stack, hands results back and resumes the new top. */
    private boolean takeFinishedActivities() {
        boolean changed = false;
        for (int i = mStack.size() - 1; i >= 0; i--) {
            Entry entry = mStack.get(i);
            if (!entry.activity().isFinishing()) {
                continue;
            }
            changed = true;
            boolean wasTop = i == mStack.size() - 1;
            mStack.remove(i);
            finishEntry(entry);
            if (entry.parent != null && mStack.contains(entry.parent)) {
                ShadowActivity child = shadowOf(entry.activity());
                shadowOf(entry.parent.activity()).callOnActivityResult(entry.requestCode,
                        child.getResultCode(), child.getResultIntent());
            }
            if (wasTop && !mStack.isEmpty()) {
                Entry top = mStack.get(mStack.size() - 1);
                if (!top.activity().isFinishing()) {
                    top.controller.restart().resume();
                }
            }
        }
        return changed;
    }

    private static void finishEntry(Entry entry) {
        Activity activity = entry.activity();
        try {
            if (!activity.isDestroyed()) {
                entry.controller.pause().stop().destroy();
            }
        } catch (RuntimeException e) {
            // already paused or stopped by the app itself
            if (!activity.isDestroyed()) {
                entry.controller.destroy();
            }
        }
    }

    /**
     * The display: draws the top window as a frame, which also moves on what animates while
     * drawing (a pager's or a list's scroll).
     */
    private void drawFrame() {
        Activity top = top();
        if (top == null) {
            return;
        }
        View screen = top.getWindow().getDecorView();
        if (screen.getWidth() <= 0 || screen.getHeight() <= 0) {
            return;
        }
        if (mFrame == null || mFrame.getWidth() != screen.getWidth() || mFrame.getHeight() != screen.getHeight()) {
            mFrame = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        }
        screen.draw(new Canvas(mFrame));
    }

    private Bitmap mFrame;

    /**
     * The display gives each surface view on the screen its surface (and takes it back when the
     * view leaves the screen), telling the view's callbacks.
     */
    private void surfaces() {
        java.util.Set<android.view.SurfaceView> shown = new java.util.HashSet<>();
        if (top() != null) {
            collectSurfaces(top().getWindow().getDecorView(), shown);
        }
        for (android.view.SurfaceView view : shown) {
            if (mSurfaces.add(view)) {
                org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
                for (android.view.SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                    callback.surfaceCreated(holder);
                    callback.surfaceChanged(holder, android.graphics.PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
                }
            }
        }
        for (java.util.Iterator<android.view.SurfaceView> it = mSurfaces.iterator(); it.hasNext(); ) {
            android.view.SurfaceView view = it.next();
            if (!shown.contains(view)) {
                it.remove();
                org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
                for (android.view.SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                    callback.surfaceDestroyed(holder);
                }
            }
        }
    }

    private static void collectSurfaces(View view, java.util.Set<android.view.SurfaceView> into) {
        if (!onScreen(view)) {
            return;
        }
        if (view instanceof android.view.SurfaceView) {
            into.add((android.view.SurfaceView) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectSurfaces(group.getChildAt(i), into);
            }
        }
    }

    private final java.util.Set<android.view.SurfaceView> mSurfaces = new java.util.HashSet<>();

    /** Whether the app is in the background (the Home key), the device's home screen showing. */
    private boolean mHome;
    /** The screen's texts as last printed, numbers left out, and when they were last compared. */
    private String mShown = "";
    private long mLooked;
    private String mNotifications = "";

    /** The top activity's texts and the posted notifications, numbers left out. */
    private String shown() {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        PrintStream out = mOut;
        mOut = new PrintStream(bytes);
        try {
            if (top() != null && !mHome) {
                texts(top().getWindow().getDecorView(), "");
            }
        } finally {
            mOut = out;
        }
        return bytes.toString().replaceAll("\\d", "") + NotificationShade.shown(mApp);
    }

    /** Prints the screen: activity, visible texts, dialog, new toasts, changed notifications. */
    public void describe() {
        Activity top = top();
        mShown = shown();
        String notifications = NotificationShade.shown(mApp);
        if (!notifications.equals(mNotifications)) {
            mOut.print(notifications.isEmpty() ? "notifications: none\n" : notifications);
            mNotifications = notifications;
        }
        if (mHome) {
            mOut.println("screen: (the device's home screen; the app is in the background)");
            return;
        }
        mOut.println("screen: " + (top == null ? "(none)" : name(top)));
        if (top != null) {
            texts(top.getWindow().getDecorView(), "  ");
        }
        Dialog dialog = dialog();
        if (dialog != null) {
            if (dialog instanceof AlertDialog) {
                ShadowAlertDialog shadow = shadowOf((AlertDialog) dialog);
                mOut.println("dialog: " + quote(shadow.getTitle()) + " " + quote(shadow.getMessage()));
                if (((AlertDialog) dialog).getListView() != null) {
                    for (CharSequence item : shadow.getItems()) {
                        mOut.println("  - " + item);
                    }
                }
                for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                    View button = ((AlertDialog) dialog).getButton(which);
                    if (button instanceof TextView && button.isShown()) {
                        mOut.println("  [" + ((TextView) button).getText() + "]");
                    }
                }
            } else if (dialog != null) {
                mOut.println("dialog:");
                texts(dialog.getWindow().getDecorView(), "  ");
            }
        }
        mDialog = dialog;
        // other windows over the screen (an on-screen hint)
        if (top != null) {
            android.view.WindowManager windows = top.getWindowManager();
            for (View window : ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(windows)).getViews()) {
                if (!isActivityWindow(window) && (dialog == null || window != dialog.getWindow().getDecorView())
                        && window.isShown()) {
                    mOut.println("window:");
                    texts(window, "  ");
                }
            }
        }
        int toasts = ShadowToast.shownToastCount();
        if (toasts > mToasts) {
            mOut.println("toast: " + quote(ShadowToast.getTextOfLatestToast()));
            mToasts = toasts;
        }
        android.content.ClipData clip = ((android.content.ClipboardManager) mApp.getSystemService(
                android.content.Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        CharSequence copied = clip == null ? null : clip.getItemAt(0).getText();
        if (copied != null && !copied.toString().equals(mCopied)) {
            mOut.println("clipboard: " + quote(copied));
            mCopied = copied.toString();
        }
    }

    /** What the clipboard held when the screen was last printed. */
    private String mCopied;

    private boolean isActivityWindow(View window) {
        for (Entry entry : mStack) {
            if (entry.activity().getWindow().getDecorView() == window) {
                return true;
            }
        }
        return false;
    }

    private void texts(View view, String indent) {
        // off the screen (another page of a pager, a menu slid away): not seen
        if (!onScreen(view)) {
            return;
        }
        String id = "";
        if (view.getId() > 0) {
            try {
                id = view.getResources().getResourceEntryName(view.getId());
            } catch (RuntimeException e) {
                id = "";
            }
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText();
            if (view instanceof EditText && shown.length() == 0) {
                shown = text.getHint() == null ? "" : "(" + text.getHint() + ")";
            } else if (text.getTransformationMethod() instanceof android.text.method.PasswordTransformationMethod) {
                shown = shown.toString().replaceAll(".", "*");
            }
            if (shown != null && shown.length() > 0) {
                mOut.println(indent + (id.isEmpty() ? "" : id + ": ") + quote(shown) + (view.isEnabled() ? "" : " (disabled)"));
            }
        } else if (textOf(view) != null && textOf(view).length() > 0) {
            mOut.println(indent + (id.isEmpty() ? "" : id + ": ") + quote(textOf(view)));
        } else if (view instanceof android.webkit.WebView) {
            mOut.println(indent + (id.isEmpty() ? "" : id + ": ") + "page " + ((android.webkit.WebView) view).getUrl());
        } else if (!id.isEmpty() && view.isClickable()) {
            mOut.println(indent + id + " (button" + (view.isEnabled() ? "" : ", disabled")
                    + (view instanceof android.widget.Checkable && ((android.widget.Checkable) view).isChecked() ? ", checked" : "") + ")");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), indent);
            }
        }
    }

    private static String quote(CharSequence text) {
        return text == null ? "" : "\"" + text.toString().replace("\n", "\\n") + "\"";
    }

    private static String name(Activity activity) {
        return activity.getClass().getSimpleName();
    }

    private static String describe(Intent intent) {
        StringBuilder sb = new StringBuilder(String.valueOf(intent.getAction()));
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            return "chooser " + quote(intent.getCharSequenceExtra(Intent.EXTRA_TITLE)) + " for " + (inner == null ? "?" : describe(inner));
        }
        Uri data = intent.getData();
        if (data != null) {
            sb.append(' ').append(data);
        }
        if (intent.getComponent() != null) {
            sb.append(" to ").append(intent.getComponent().flattenToShortString());
        } else if (intent.getPackage() != null) {
            sb.append(" to ").append(intent.getPackage());
        }
        if (intent.getType() != null) {
            sb.append(" type=").append(intent.getType());
        }
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                sb.append(' ').append(key).append('=').append(quote(value instanceof String[] ? String.join(",", (String[]) value) : String.valueOf(value)));
            }
        }
        return sb.toString();
    }

    /** Draws the screen (and a dialog over it) into a PNG file. */
    public void shot(String file) {
        List<View> roots = roots();
        View screen = roots.get(roots.size() - 1);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (int i = roots.size() - 1; i >= 0; i--) {
            View root = roots.get(i);
            canvas.save();
            canvas.translate((screen.getWidth() - root.getWidth()) / 2f, (screen.getHeight() - root.getHeight()) / 2f);
            root.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        mOut.println("shot: " + file);
    }
}
