/*
 * Runs ImageCropActivity end to end on a 400 x 300 patterned photo. It checks how the photo is
 * fitted and where the crop rectangle starts, which URI kinds open or finish the screen, touch
 * moves and resizes, the preview cell size, the saved mosaic JPEG and the share intent, the save
 * error and the back dialog, the ad thread exception handler, and bitmap recycling. Saves run off
 * the main thread, so the tests poll with TestPhotos.idleUntil and idle the main looper until the
 * expected dialog or toast appears.
 */
package com.xiao.round.image.crop;

import static com.xiao.round.image.crop.TestPhotos.cropRect;
import static com.xiao.round.image.crop.TestPhotos.idleUntil;
import static com.xiao.round.image.crop.TestPhotos.open;
import static com.xiao.round.image.crop.TestPhotos.picture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.xiao.mosaic.R;
import com.xiao.round.image.ads.AdController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImageCropActivityTest {
    private File photo;
    private ImageCropActivity activity;
    private ImageCropView view;

    @Before
    public void openPhoto() throws Exception {
        // Rewritten before each test; the 8 px pattern lets mosaic cells be told apart from the
        // untouched photo.
        photo = picture(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png", 400, 300);
        activity = open(Uri.fromFile(photo));
        view = activity.findViewById(R.id.image_crop_view);
    }

    /**
     * The folder where the tests expect saved mosaics, under the public DCIM directory.
     */
    private static File mosaicDir() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Mosaic");
    }

    /**
     * Requires the dialog to be showing, so a dialog that was dismissed earlier does not count.
     */
    private static boolean latestDialogSays(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() && message.equals(String.valueOf(shadowOf(dialog).getMessage()));
    }

    /**
     * Idling the main looper runs whatever the click posted, such as the share or finish that
     * follows.
     */
    private static void press(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Goes through dispatchTouchEvent, so the view's own touch routing to its overlay is tested as
     * well.
     */
    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * Asserts that out shows cols x rows cells over rect (in out's coordinates), each in the source
     * colour at its centre, keeping margin px clear of the rect's edges; p in out is (p - o) / s in
     * the source.
     */
    private static void assertCells(Bitmap out, RectF rect, int cols, int rows, int margin, Bitmap src, float s, float ox, float oy) {
        // cw and ch are the cell sizes; i and j below are a point's cell index plus its fraction
        // within the cell.
        float cw = rect.width() / cols;
        float ch = rect.height() / rows;
        int differing = 0;
        for (int x = (int) rect.left + margin; x < rect.right - margin; x++) {
            for (int y = (int) rect.top + margin; y < rect.bottom - margin; y++) {
                float i = (x - rect.left) / cw;
                float j = (y - rect.top) / ch;
                // Points in the outer 30% of a cell on either axis are skipped, so rounding of
                // cell borders cannot make a neighbour's colour count.
                if (i % 1 < 0.3f || i % 1 > 0.7f || j % 1 < 0.3f || j % 1 > 0.7f) {
                    continue;
                }
                // The cell's centre is mapped into the source by (p - o) / s, and every compared
                // point must match that one colour.
                int sample = src.getPixel((int) ((rect.left + ((int) i + 0.5f) * cw - ox) / s), (int) ((rect.top + ((int) j + 0.5f) * ch - oy) / s));
                assertClose(sample, out.getPixel(x, y));
                // A point whose own source colour differs from its cell's centre proves that cells
                // cover several 8 px squares; requiring at least one rules out an output that
                // simply copies the photo.
                if (src.getPixel((int) ((x - ox) / s), (int) ((y - oy) / s)) != sample) {
                    differing++;
                }
            }
        }
        assertTrue(differing > 0);
    }

    private static void assertClose(int expected, int actual) {
        // Only red and green are compared, each within 64, since the pattern has no blue and JPEG
        // saving shifts colours.
        assertTrue(Math.abs((expected >> 16 & 0xff) - (actual >> 16 & 0xff)) < 64 && Math.abs((expected >> 8 & 0xff) - (actual >> 8 & 0xff)) < 64);
    }

    @Test
    public void opensPhotoFittedWithCentredRectangle() throws Exception {
        assertFalse(activity.isFinishing());
        // 400 wide means the photo is shown at full size and is not sampled down.
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(400, shown.getWidth());
        float[] m = new float[9];
        view.getImageMatrix().getValues(m);
        // m[0] and m[4] are the x and y scales and m[2] and m[5] the translation, which gives the
        // photo's bounds in the view.
        RectF image = new RectF(m[2], m[5], m[2] + 400 * m[0], m[5] + 300 * m[4]);
        // Fitted means the photo fills the view along at least one axis.
        assertTrue(image.width() == view.getWidth() || image.height() == view.getHeight());
        RectF rect = cropRect(view);
        assertEquals(image.centerX(), rect.centerX(), 1);
        assertEquals(image.centerY(), rect.centerY(), 1);
        assertEquals(image.width() / 2, rect.width(), 1);
        assertEquals(image.height() / 2, rect.height(), 1);
    }

    @Test
    public void photoUrisOfEachProviderOpenOrFinish() throws Exception {
        // The provider is registered under the authority "media" and answers with this photo's
        // path, so the content URI loads the photo.
        Robolectric.setupContentProvider(TestPhotos.MediaProvider.class, "media");
        TestPhotos.MediaProvider.path = photo.getPath();
        assertFalse(open(Uri.parse("content://media/external/images/media/7")).isFinishing());

        // Registering a PROVIDER_INTERFACE resolver for each authority makes the package manager
        // report it as a documents provider, so the URIs built below are taken as document URIs.
        for (String authority : new String[] {"com.android.externalstorage.documents", "com.android.providers.media.documents"}) {
            ResolveInfo info = new ResolveInfo();
            info.providerInfo = new ProviderInfo();
            info.providerInfo.authority = authority;
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), info);
        }
        // "primary:p.png" refers to this file under external storage; the volume id "1234-5678"
        // has no file behind it, so that URI finishes.
        picture(Environment.getExternalStorageDirectory(), "p.png", 40, 30);
        assertFalse(open(DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:p.png")).isFinishing());
        assertTrue(open(DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "1234-5678:p.png")).isFinishing());
        // The document id "image:42" carries the id 42, the only id for which MediaProvider
        // returns a row.
        assertFalse(open(DocumentsContract.buildDocumentUri("com.android.providers.media.documents", "image:42")).isFinishing());

        File junk = new File(photo.getParent(), "junk.jpg");
        try (FileOutputStream out = new FileOutputStream(junk)) {
            out.write("not a picture".getBytes());
        }
        // Bytes that cannot be decoded and a non-local http URI both make the screen finish
        // instead of showing an image.
        assertTrue(open(Uri.fromFile(junk)).isFinishing());
        assertTrue(open(Uri.parse("http://example.invalid/a.jpg")).isFinishing());
    }

    @Test
    public void touchMovesAndResizesRectangle() throws Exception {
        RectF start = cropRect(view);
        // Pressing at the centre of the rectangle selects a move, so both sides shift by exactly
        // (10, 5).
        touch(MotionEvent.ACTION_DOWN, start.centerX(), start.centerY());
        touch(MotionEvent.ACTION_MOVE, start.centerX() + 10, start.centerY() + 5);
        touch(MotionEvent.ACTION_UP, start.centerX() + 10, start.centerY() + 5);
        RectF moved = cropRect(view);
        assertEquals(start.left + 10, moved.left, 0.01);
        assertEquals(start.top + 5, moved.top, 0.01);

        // Pressing on the right edge selects a resize, so the left side moves out by the same 20
        // px and the top stays where it was.
        touch(MotionEvent.ACTION_DOWN, moved.right, moved.centerY());
        touch(MotionEvent.ACTION_MOVE, moved.right + 20, moved.centerY());
        touch(MotionEvent.ACTION_UP, moved.right + 20, moved.centerY());
        RectF resized = cropRect(view);
        assertEquals(moved.right + 20, resized.right, 1);
        assertEquals(moved.left - 20, resized.left, 1);
        assertEquals(moved.top, resized.top, 0.01);
    }

    @Test
    public void sliderSetsPreviewCellSize() throws Exception {
        ((SeekBar) activity.findViewById(R.id.image_mosaic_seekbar)).setProgress(0);
        Bitmap shown = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shown));
        float[] m = new float[9];
        view.getImageMatrix().getValues(m);
        RectF rect = cropRect(view);
        // The preview is compared with the displayed bitmap through the view's own scale m[0] and
        // offsets m[2], m[5].
        assertCells(shown, rect, (int) (rect.width() / 5), (int) (rect.height() / 5), 14, ((BitmapDrawable) view.getDrawable()).getBitmap(), m[0], m[2], m[5]);
    }

    @Test
    public void saveWritesMosaicJpegAndShares() throws Exception {
        activity.findViewById(R.id.image_crop_button).performClick();
        // Saving runs in the background, so this polls until the success dialog shows.
        idleUntil(() -> latestDialogSays(activity.getString(R.string.save_succ)));
        File[] saved = mosaicDir().listFiles();
        // Exactly one new file is expected, and it must also be handed to the media scanner so it
        // shows in galleries.
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpeg"));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].getPath()));

        Bitmap out = BitmapFactory.decodeFile(saved[0].getPath());
        Bitmap src = ((BitmapDrawable) view.getDrawable()).getBitmap();
        float[] m = new float[9];
        view.getImageMatrix().getValues(m);
        RectF rect = cropRect(view);
        // The view rectangle is mapped back into bitmap pixels with m[0] on both axes, which holds
        // because the fit scale is uniform.
        RectF inBitmap = new RectF((rect.left - m[2]) / m[0], (rect.top - m[5]) / m[0], (rect.right - m[2]) / m[0], (rect.bottom - m[5]) / m[0]);
        // Saved cells are 30 view px across, hence width / 30 columns; out and src share bitmap
        // coordinates, so the scale is 1 and the offsets are 0.
        assertCells(out, inBitmap, (int) (rect.width() / 30), (int) (rect.height() / 30), 2, src, 1, 0, 0);
        // Outside the rectangle the photo stays: the centres of its 8 px squares are compared.
        for (int x = 4; x < inBitmap.left - 4; x += 8) {
            for (int y = 4; y < out.getHeight(); y += 8) {
                assertClose(src.getPixel(x, y), out.getPixel(x, y));
            }
        }

        // The positive button on the success dialog shares the file; EXTRA_STREAM carries the file
        // path parsed as a URI.
        press(DialogInterface.BUTTON_POSITIVE);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.parse(saved[0].getPath()), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void failedSaveShowsError() throws Exception {
        // A plain file named Mosaic blocks the folder from being created, so writing fails and the
        // save_error toast must appear.
        mosaicDir().getParentFile().mkdirs();
        mosaicDir().createNewFile();
        activity.findViewById(R.id.image_crop_button).performClick();
        idleUntil(() -> activity.getString(R.string.save_error).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void backAsksToSave() throws Exception {
        // Back must ask first; choosing yes saves and then finishes the activity.
        activity.onBackPressed();
        assertTrue(latestDialogSays(activity.getString(R.string.want_save)));
        press(DialogInterface.BUTTON_POSITIVE);
        idleUntil(activity::isFinishing);
        assertEquals(1, mosaicDir().listFiles().length);
        // Once the activity is finishing, the success dialog must not be shown.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(latestDialogSays(activity.getString(R.string.save_succ)));

        ImageCropActivity other = open(Uri.fromFile(photo));
        other.onBackPressed();
        // Choosing no finishes at once, without saving.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(other.isFinishing());
    }

    @Test
    public void adHandlerSwallowsOnlyAdWorkerExceptions() {
        // The default handler is global to the JVM, so it is restored in finally, keeping this
        // test from affecting the others.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> passedOn = new ArrayList<>();
        try {
            // The recorder is set before the activity opens, so the handler that the activity
            // installs passes things on to it.
            Thread.setDefaultUncaughtExceptionHandler((thread, t) -> passedOn.add(t));
            open(Uri.fromFile(photo));
            Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
            // An exception on a thread named "AdWorker(2)" is swallowed; one from any other thread
            // reaches the previous handler unchanged.
            handler.uncaughtException(new Thread("AdWorker(2)"), new IllegalStateException());
            assertTrue(passedOn.isEmpty());
            Throwable other = new IllegalStateException();
            handler.uncaughtException(new Thread("worker"), other);
            assertSame(other, passedOn.get(0));

            // With no previous handler, the one installed by constructing AdController rethrows
            // other exceptions wrapped in a RuntimeException.
            Thread.setDefaultUncaughtExceptionHandler(null);
            new AdController(null);
            try {
                Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread("worker"), other);
                throw new AssertionError("no RuntimeException");
            } catch (RuntimeException expected) {
                assertSame(other, expected.getCause());
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

    @Test
    public void leavingRecyclesBitmap() {
        ActivityController<ImageCropActivity> controller = Robolectric.buildActivity(ImageCropActivity.class, new Intent().setData(Uri.fromFile(photo))).setup();
        ImageCropView shownView = controller.get().findViewById(R.id.image_crop_view);
        Bitmap shown = ((BitmapDrawable) shownView.getDrawable()).getBitmap();
        // destroy() must recycle the shown bitmap, so its pixel memory is freed when the screen is
        // left.
        controller.destroy();
        assertTrue(shown.isRecycled());
    }
}
