/*
 * Robolectric screen tests of the compose pager's camera pages, the background pickers and the
 * picture reduction behind them, driven by the ScreenTest host's scripted commands. Helpers build
 * a test JPEG with a known red corner and EXIF orientation, open a new message, read the current
 * compose page and wait for the background content to appear. lastReduced then decodes the newest
 * picture in the application cache, so tests can check the size and orientation a reduction
 * produced. The last two tests call ReduceBmpSizeRequest and CameraStorage directly, with no
 * screen.
 */
package im.hipe.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.os.Environment;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import im.hipe.application.HipeApplication;
import im.hipe.camera.CameraStorage;
import im.hipe.device.Media;
import im.hipe.device.ScreenTest;
import im.hipe.device.Services;
import im.hipe.request.offline.ReduceBmpSizeRequest;
import im.hipe.view.ContentView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The camera pages of the message screen and pictures from the camera app and the library.
 */
public class CameraTest extends ScreenTest {

    /** A 960x640 JPEG with a red corner at the top left, and an EXIF orientation. */
    private static File picture(String name, int exifOrientation) throws Exception {
        // The canvas is landscape, 960x640 and green, with a 160-pixel red square at the origin.
        // Where that red corner ends up shows how the picture was turned.
        Bitmap bitmap = Bitmap.createBitmap(960, 640, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.GREEN);
        Paint red = new Paint();
        red.setColor(Color.RED);
        canvas.drawRect(0, 0, 160, 160, red);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // The orientation goes into the saved file's EXIF after compression, so the pixels stay
        // landscape and only the tag says how to turn them.
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exifOrientation));
        exif.saveAttributes();
        return file;
    }

    /** The picture the last reduction wrote into the cache. */
    private static Bitmap lastReduced() {
        File newest = null;
        // Takes the newest file by modification time, skipping directories and files that do not
        // decode as a bitmap. Because of >=, a later file with an equal time wins. The cache must
        // hold at least one picture when this is called.
        for (File file : HipeApplication.getCache().listFiles()) {
            if (file.isFile() && (newest == null || file.lastModified() >= newest.lastModified())
                    && BitmapFactory.decodeFile(file.getPath()) != null) {
                newest = file;
            }
        }
        return BitmapFactory.decodeFile(newest.getPath());
    }

    private void newMessage() {
        register(PHONE, "abc123");
        run("tap " + string(im.hipe.R.string.message_create));
    }

    private int composePage() {
        // This is the index of the pager's visible page; the tests expect 1 after a photo or clip
        // has been taken.
        return ((ViewPager) mHost.find("composePager")).getCurrentItem();
    }

    private void backgroundLoaded() {
        // Polls Services.runUntil, with a limit of 10000, until the background view has content,
        // so callers can then read the reduced picture.
        Services.runUntil(() -> ((ContentView) mHost.find("vBackground")).getContent() != null, 10000);
    }

    @Test
    public void aPhotoFromThePhotoPageBecomesTheBackground() {
        newMessage();
        // Page 2 is the photo page. After the shutter the pager must be back on page 1, and the
        // reduced shot portrait, 640 wide by 960 high.
        run("page composePager 2", "tap vShutter", "wait 500");
        assertEquals(1, composePage());
        backgroundLoaded();
        Bitmap reduced = lastReduced();
        assertEquals(640, reduced.getWidth());
        assertEquals(960, reduced.getHeight());
    }

    @Test
    public void aClipFromTheVideoPageBecomesTheBackground() {
        newMessage();
        // Holding the shutter for 1500 on page 0 records a clip. Confirming it with vVideoYes must
        // return to page 1 with the video shown and the send action enabled.
        run("page composePager 0", "hold vShutter 1500", "tap vVideoYes", "wait 500");
        assertEquals(1, composePage());
        assertTrue(mHost.find("vVideo").isShown());
        assertTrue(mHost.find("tvAction").isEnabled());
    }

    @Test
    public void afterTheScreenIsRecreatedTheVideoPageStillRecords() {
        newMessage();
        // a configuration change: the pager gets its pages back from the fragment manager
        mHost.top().recreate();
        // The wait lets the recreated screen settle before the video page is used.
        run("wait 500", "page composePager 0", "hold vShutter 1500", "tap vVideoYes", "wait 500");
        assertEquals(1, composePage());
        assertTrue(mHost.find("vVideo").isShown());
    }

    @Test
    public void aSidewaysLibraryPictureIsTurnedUprightOnce() throws Exception {
        newMessage();
        // The picked file has landscape pixels tagged ROTATE_90, so an upright result is portrait.
        run("page composePager 2", "tap ivLibrary", "pick " + picture("sideways.jpg", ExifInterface.ORIENTATION_ROTATE_90).getPath());
        backgroundLoaded();
        Bitmap reduced = lastReduced();
        assertTrue(reduced.getHeight() > reduced.getWidth());
        // turned a quarter clockwise: the corner that was top left is now top right
        assertEquals(Color.RED, nearest(reduced.getPixel(reduced.getWidth() - 10, 10)));
        // A second quarter turn would put the red corner at the bottom right. Red at top right
        // together with green at top left therefore shows exactly one clockwise turn.
        assertEquals(Color.GREEN, nearest(reduced.getPixel(10, 10)));
    }

    private static int nearest(int colour) {
        // Sorts a decoded pixel into pure red or pure green by its larger channel, since JPEG
        // compression and scaling shift the exact values.
        return Color.red(colour) > Color.green(colour) ? Color.RED : Color.GREEN;
    }

    @Test
    public void theBackgroundTabsAskTheCameraAppAndThePicker() throws Exception {
        newMessage();
        // Tab 0 is the camera-app page and tab 1 the library page. "pick none" stands for a
        // cancelled pick, which must show the toast.
        run("tap bBgSelect", "page viewPager 0", "pick " + picture("shot.jpg", ExifInterface.ORIENTATION_NORMAL).getPath());
        backgroundLoaded();
        run("tap bBgSelect", "page viewPager 1", "pick none");
        assertEquals("Photo was not selected.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        run("page viewPager 1", "pick " + picture("picked.jpg", ExifInterface.ORIENTATION_NORMAL).getPath());
        backgroundLoaded();
        // the library's picture is fitted, not cropped: still wider than high
        assertTrue(lastReduced().getWidth() > lastReduced().getHeight());
    }

    @Test
    public void aShotTakenWhileTheScreenIsRecreatedBecomesTheBackgroundOnTheMainControls() throws Exception {
        newMessage();
        run("tap bBgSelect", "page viewPager 0");
        // the device turns while the camera app is in front
        mHost.top().recreate();
        // The shot is delivered only after the recreation; the background must still load, with
        // bBgSelect among the visible controls again.
        run("wait 300", "pick " + picture("turned.jpg", ExifInterface.ORIENTATION_NORMAL).getPath());
        backgroundLoaded();
        assertTrue(mHost.find("bBgSelect").isShown());
    }

    @Test
    public void lowAndMissingStorageShowTheHintAndClosingReturns() {
        newMessage();
        run("storage low", "page composePager 2");
        // The hint is looked for across all shown windows, so it is found even outside the
        // activity's own content view.
        assertTrue(shownWindowText(string(im.hipe.R.string.spaceIsLow_content)));
        run("tap ivClose");
        assertEquals(1, composePage());
        // With no storage at all, the no_storage text is shown instead.
        run("storage none", "page composePager 2");
        assertTrue(shownWindowText(string(im.hipe.R.string.no_storage)));
    }

    private boolean shownWindowText(String text) {
        // Walks every root view Robolectric's window manager holds for the top activity, dialogs
        // and popups included, and searches each one that is shown.
        for (android.view.View window : ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow
                .extract(mHost.top().getWindowManager())).getViews()) {
            if (window.isShown() && shows(window, text)) {
                return true;
            }
        }
        return false;
    }

    private static boolean shows(android.view.View view, String text) {
        // This is a depth-first search for a TextView whose whole text equals the string; partial
        // matches do not count.
        if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (shows(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void reductionCropsCameraShotsAndFitsLibraryPictures() throws Exception {
        android.net.Uri uri = Media.add(RuntimeEnvironment.getApplication(), picture("wide.jpg", ExifInterface.ORIENTATION_NORMAL));
        // The flag chooses cropping (true) or fitting (false). The same 960x640 picture comes back
        // 640x960 when cropped, and keeps its 3:2 ratio within 0.02 when fitted.
        String cropped = new ReduceBmpSizeRequest(uri.toString(), true).loadDataFromNetwork();
        // The request returns a URI string, and its path is the reduced file.
        Bitmap crop = BitmapFactory.decodeFile(android.net.Uri.parse(cropped).getPath());
        assertEquals(640, crop.getWidth());
        assertEquals(960, crop.getHeight());
        String fitted = new ReduceBmpSizeRequest(uri.toString(), false).loadDataFromNetwork();
        Bitmap fit = BitmapFactory.decodeFile(android.net.Uri.parse(fitted).getPath());
        // the whole 3:2 picture kept
        assertEquals(3f / 2, fit.getWidth() / (float) fit.getHeight(), 0.02f);
    }

    @Test
    public void storageSentinels() {
        // MEDIA_CHECKING maps to PREPARING and MEDIA_REMOVED to UNAVAILABLE. Only mounted storage
        // reports real free space, expected here to be above the low-storage threshold.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_CHECKING);
        assertEquals(CameraStorage.PREPARING, CameraStorage.getAvailableSpace());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals(CameraStorage.UNAVAILABLE, CameraStorage.getAvailableSpace());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(CameraStorage.getAvailableSpace() > CameraStorage.LOW_STORAGE_THRESHOLD_BYTES);
    }
}
