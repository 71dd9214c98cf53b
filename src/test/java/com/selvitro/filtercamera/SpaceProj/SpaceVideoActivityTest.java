/*
 * Checks the video viewer: it pages the recordings in FVR newest first and shows duration,
 * resolution and location from media metadata. It also covers deletion after confirmation, handing
 * the current video to the editor and the trimmer, and loading a frame as thumbnail on one
 * manufacturer. setUp writes two recordings into FVR and one into Movies, and attaches a location
 * to the newer recording through ShadowMediaMetadataRetriever. The local start builds the viewer
 * with a chosen OpenGL ES version and returns its controller, so a test can pause and resume it
 * around another activity.
 */
package com.selvitro.filtercamera.SpaceProj;

import static com.selvitro.filtercamera.SpaceProj.SpacePhotoActivityTest.answerDeletion;
import static com.selvitro.filtercamera.SpaceProj.SpacePhotoActivityTest.page;
import static com.selvitro.filtercamera.SpaceProj.SpacePhotoActivityTest.pageAt;
import static com.selvitro.filtercamera.SpaceProj.SpacePhotoActivityTest.pages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.selvitro.filtercamera.Editor.VideoEditorActivity;
import com.selvitro.filtercamera.FileUtil;
import com.selvitro.filtercamera.Host;
import com.selvitro.filtercamera.R;
import com.selvitro.filtercamera.SquareViewItem;
import com.selvitro.filtercamera.TrimmerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SpaceVideoActivityTest {

    /**
     * Location in ISO 6709 form, a signed latitude then a signed longitude ending in a slash; the
     * editor intent is expected to carry it as Lat:-33.8688 Long:+151.2093.
     */
    private static final String LOCATION = "-33.8688+151.2093/";
    private File newest;

    @Before
    public void setUp() throws Exception {
        Host.registerStandIns();
        File dir = new File(Environment.getExternalStorageDirectory(), "FVR");
        Host.writeFile(dir, "first.mp4", "older video", 1000000L);
        newest = Host.writeFile(dir, "second.mp4", "newer video", 2000000L);
        // The Movies file has the largest last argument but lies outside FVR; the page counts of 2
        // show that it is not listed.
        Host.writeFile(new File(Environment.getExternalStorageDirectory(), "Movies"), "other.mp4", "not ours", 3000000L);
        // Keyed by the file URI of the newer recording; the edit test reads this location back
        // from the editor intent.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Uri.fromFile(newest)), MediaMetadataRetriever.METADATA_KEY_LOCATION, LOCATION);
    }

    private ActivityController<SpaceVideoActivity> start(int glEsVersion) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SpaceVideoActivity.class).putExtra("position", 0);
        ActivityController<SpaceVideoActivity> controller =
                Host.withGlEs(Robolectric.buildActivity(SpaceVideoActivity.class, intent), glEsVersion).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Index 0 of the video list that FileUtil builds is the newest recording, second.mp4; tests
     * use its uri as the metadata key and as the expected stream extra.
     */
    private SquareViewItem newestItem() {
        return FileUtil.findVideoFilesInDirectory(null, null, RuntimeEnvironment.getApplication()).get(0);
    }

    @Test
    public void pagesTheRecordingsNewestFirstWithInfo() {
        DataSource source = DataSource.toDataSource(RuntimeEnvironment.getApplication(), newestItem().uri);
        // 3725000 ms is 3725 s, which is 1 h 2 min 5 s, shown as 01:02:05.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "3725000");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080");
        // Registered for the item's uri, this is the location the info panel shows: +32.0853
        // becomes Lat and +034.7818 becomes Long.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_LOCATION, "+32.0853+034.7818/");
        SpaceVideoActivity activity = start(0x20000).get();
        // Two pages, first.mp4 and second.mp4; Movies/other.mp4 is not counted.
        assertEquals(2, pages(activity));

        View page = page(activity);
        page.findViewById(R.id.pagervideo_menu_info).performClick();
        assertEquals("Name:second.mp4", ((TextView) page.findViewById(R.id.txtname)).getText().toString());
        assertEquals("Duration:01:02:05", ((TextView) page.findViewById(R.id.txtduration)).getText().toString());
        assertEquals("Resolution: 1920 X 1080", ((TextView) page.findViewById(R.id.txtdimention)).getText().toString());
        assertEquals("Lat:+32.0853 Long:+034.7818", ((TextView) page.findViewById(R.id.txtlocation)).getText().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.layouttext).getVisibility());
    }

    @Test
    public void deleteAfterConfirmReloadsAndCancelKeeps() {
        SpaceVideoActivity activity = start(0x20000).get();
        answerDeletion(page(activity), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Deletion canceled", ShadowToast.getTextOfLatestToast());
        assertTrue(newest.exists());

        answerDeletion(page(activity), DialogInterface.BUTTON_POSITIVE);
        // Confirming deletes second.mp4 and reloads with one page, first.mp4.
        assertFalse(newest.exists());
        assertEquals(1, pages(activity));
    }

    @Test
    public void aDeletionReportsTheDeletedPage() throws Exception {
        // zero.mp4 gets the smallest last argument, so the pages run second.mp4, first.mp4,
        // zero.mp4.
        File oldest = Host.writeFile(newest.getParentFile(), "zero.mp4", "oldest video", 500000L);
        SpaceVideoActivity activity = start(0x20000).get();
        answerDeletion(page(activity), DialogInterface.BUTTON_POSITIVE);
        assertFalse(newest.exists());
        // Deleting page 0 leaves position at 0.
        assertEquals(0, activity.position);

        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(1, false);
        // After moving to page 1 (zero.mp4, now that second.mp4 is gone), the main looper is idled
        // so the pager builds that page before pageAt looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        answerDeletion(pageAt(activity, 1), DialogInterface.BUTTON_POSITIVE);
        assertFalse(oldest.exists());
        // Deleting page 1 sets position to 0, the page before it.
        assertEquals(0, activity.position);
    }

    @Test
    public void aFailedDeletionIsToldAsFailed() {
        SpaceVideoActivity activity = start(0x20000).get();
        // The file is removed behind the viewer's back, so the viewer's own deletion fails.
        newest.delete();
        answerDeletion(page(activity), DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.gallery_adapter_deletion_failed), ShadowToast.getTextOfLatestToast());
        // A failed deletion does not reload: both pages remain.
        assertEquals(2, pages(activity));
    }

    @Test
    public void editStartsTheEditorWithTheVideoAndItsLocation() {
        SpaceVideoActivity activity = start(0x20000).get();
        page(activity).findViewById(R.id.pagervideo_menu_edit).performClick();

        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(3002, started.requestCode);
        assertEquals(VideoEditorActivity.class.getName(), started.intent.getComponent().getClassName());
        // The editor gets the absolute file path, the short name, the item's uri as text and the
        // location formatted from LOCATION.
        assertEquals(newest.getAbsolutePath(), started.intent.getStringExtra("EXTRA_VIDEO_PATH"));
        assertEquals("second.mp4", started.intent.getStringExtra("EXTRA_VIDEO_PATH_SHORT"));
        assertEquals(newestItem().uri.toString(), started.intent.getStringExtra("EXTRA_VIDEO_PATH_STREAM"));
        assertEquals("Lat:-33.8688 Long:+151.2093", started.intent.getStringExtra("LOCATION"));
    }

    @Test
    public void belowOpenGlEs2EditIsDisabled() {
        // 0x10000 holds major version 1 in its upper 16 bits, below OpenGL ES 2, so the edit
        // button is disabled.
        SpaceVideoActivity activity = start(0x10000).get();
        assertFalse(page(activity).findViewById(R.id.pagervideo_menu_edit).isEnabled());
    }

    @Test
    public void aTrimmedVideoShowsInTheReloadedViewer() throws Exception {
        ActivityController<SpaceVideoActivity> controller = start(0x20000);
        page(controller.get()).findViewById(R.id.pagervideo_menu_trim).performClick();
        IntentForResult started = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(3001, started.requestCode);
        // Unlike the editor, the trimmer receives the item's uri as text in EXTRA_VIDEO_PATH.
        assertEquals(newestItem().uri.toString(), started.intent.getStringExtra("EXTRA_VIDEO_PATH"));
        // Pausing the viewer before the trimmer runs, then delivering the result and resuming,
        // follows the order Android uses when a started activity returns.
        controller.pause();

        // Registered by the absolute path so that the trimmer finds a 30000 ms duration.
        ShadowMediaMetadataRetriever.addMetadata(newest.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "30000");
        TrimmerActivity trimmer = Robolectric.buildActivity(TrimmerActivity.class, started.intent).setup().get();
        ((SeekBar) trimmer.findViewById(R.id.seekBarStart)).setProgress(5);
        trimmer.findViewById(R.id.btnTrim).performClick();
        // The wait succeeds once the trim has ended and the trimmer is finishing.
        assertTrue(Host.waitFor(trimmer::isFinishing));

        shadowOf(controller.get()).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(trimmer).getResultIntent());
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        // The trimmed copy is written beside the source in FVR, so the reloaded viewer has three
        // pages.
        assertEquals(3, pages(controller.get()));
    }

    @Test
    public void playWithNoPlayerToasts() {
        SpaceVideoActivity activity = start(0x20000).get();
        // No activity for playing video is registered, so tapping the thumbnail toasts instead of
        // starting a player.
        page(activity).findViewById(R.id.imageView).performClick();
        assertEquals("No default application for video playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onHuaweiPicassoLoadsAFrameAsThumbnail() throws Exception {
        // ShadowBuild reports HUAWEI as the manufacturer, and a 10 by 7 frame at time 0 is
        // registered for the newer recording.
        ShadowBuild.setManufacturer("HUAWEI");
        ShadowMediaMetadataRetriever.addFrame(newest.getAbsolutePath(), 0, Bitmap.createBitmap(10, 7, Bitmap.Config.ARGB_8888));
        SpaceVideoActivity activity = start(0x20000).get();
        ImageView thumbnail = page(activity).findViewById(R.id.imageView);
        // The thumbnail arrives off the main thread, so the test waits for a drawable; a width of
        // 10 shows it came from the registered frame.
        assertTrue(Host.waitFor(() -> thumbnail.getDrawable() != null));
        assertEquals(10, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());
    }
}
