/*
 * Robolectric tests of VideoEditorActivity, run with native graphics so bitmaps are really drawn.
 * Each test writes clip.mp4 into FVR under external storage and starts the editor with the extras
 * its callers pass. It picks a filter by clicking its row in the list, presses Apply, then waits
 * through Host.waitFor for the render to finish, fail or toast. The tests check which output files
 * appear beside the source, the result code and POSITION, the strength slider, and the watermark
 * bitmap.
 */
package com.selvitro.filtercamera.Editor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.selvitro.filtercamera.Host;
import com.selvitro.filtercamera.R;
import com.selvitro.videoeditor.filter.GlWatermarkFilter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoEditorActivityTest {

    private File dir;
    private File source;

    @Before
    public void setUp() throws Exception {
        Host.registerStandIns();
        dir = new File(Environment.getExternalStorageDirectory(), "FVR");
        source = Host.writeFile(dir, "clip.mp4", "video bytes", 1000000L);
    }

    private VideoEditorActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoEditorActivity.class)
                .putExtra("EXTRA_VIDEO_PATH", source.getPath())
                .putExtra("EXTRA_VIDEO_PATH_SHORT", "clip.mp4")
                .putExtra("LOCATION", "Lat:+32.0853 Long:+034.7818");
        VideoEditorActivity activity = Robolectric.buildActivity(VideoEditorActivity.class, intent).setup().get();
        // Runs what setup left queued on the main looper before the test touches the views.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Scrolls each row into view before reading it, since a RecyclerView binds holders only for
     * laid-out positions and findViewHolderForAdapterPosition returns null for the rest. Names
     * must match exactly, newlines included, as in "Gamma\nCorrect".
     */
    public static void pickFilter(Activity activity, String name) {
        RecyclerView list = activity.findViewById(R.id.recycle_item_list);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            TextView row = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.row_item);
            if (row.getText().toString().equals(name)) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError("No filter " + name);
    }

    private File[] outputs() {
        // Output names are the source base name plus fourteen digits, the timestamp the editor
        // appends. Only rendered files match, never the source itself.
        return dir.listFiles((d, name) -> name.matches("clip\\d{14}\\.mp4"));
    }

    @Test
    public void applyRendersBesideTheSourceAndReturnsOk() throws Exception {
        VideoEditorActivity activity = start();
        pickFilter(activity, "Sepia");
        activity.findViewById(R.id.btnApply).performClick();

        assertTrue(Host.waitFor(activity::isFinishing));
        assertEquals(1, outputs().length);
        // The written file must carry exactly the source bytes.
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(outputs()[0].toPath()));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // POSITION 0 is the page the video viewer is sent back to.
        assertEquals(0, shadowOf(activity).getResultIntent().getIntExtra("POSITION", -1));
    }

    @Test
    public void onlyTheStrengthFiltersShowTheSliderAt35() {
        VideoEditorActivity activity = start();
        View slider = activity.findViewById(R.id.seekBarEditor);
        for (String name : new String[] {"Brighter", "Contrast", "Gamma\nCorrect", "Sharpen"}) {
            // Moving the slider to 80 first shows that picking a strength filter resets it to 35
            // each time.
            activity.seekbar.setProgress(80);
            pickFilter(activity, name);
            assertEquals(View.VISIBLE, slider.getVisibility());
            assertEquals(35, activity.seekbar.getProgress());
        }
        for (String name : new String[] {"Black&\nWhite", "Sepia", "Tone\nFilter"}) {
            // Brighter is picked first so the slider is visible, which makes the INVISIBLE check
            // prove that the next filter hid it.
            pickFilter(activity, "Brighter");
            pickFilter(activity, name);
            assertEquals(View.INVISIBLE, slider.getVisibility());
        }
        pickFilter(activity, "Water\nMark");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.radSettingsWaterMark).getVisibility());
    }

    @Test
    public void aFailedRenderToastsAndLeavesApplyEnabled() throws Exception {
        VideoEditorActivity activity = start();
        // With the source gone the render has no input, which drives the failure path.
        source.delete();
        pickFilter(activity, "Sepia");
        activity.findViewById(R.id.btnApply).performClick();

        assertTrue(Host.waitFor(() -> "Applying Filter failed".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(activity.findViewById(R.id.btnApply).isEnabled());
        assertEquals(0, outputs().length);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void applyWithNoFilterWritesNothing() throws Exception {
        VideoEditorActivity activity = start();
        activity.findViewById(R.id.btnApply).performClick();
        // Gives background work time to post back before the looper is idled, so a late write or
        // finish would still be caught.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, outputs().length);
        assertFalse(activity.isFinishing());
        assertTrue(activity.findViewById(R.id.btnApply).isEnabled());
    }

    @Test
    public void watermarkTextFollowsTheChoice() throws Exception {
        String[][] choices = {{"radBoth", "clip\nLat:+32.0853 Long:+034.7818"}, {"radGPS", "Lat:+32.0853 Long:+034.7818"},
                {"radDateTime", "clip"}};
        // The watermark bitmap is a private field of GlWatermarkFilter, read by reflection.
        Field bitmapField = GlWatermarkFilter.class.getDeclaredField("bitmap");
        bitmapField.setAccessible(true);
        for (String[] choice : choices) {
            VideoEditorActivity activity = start();
            pickFilter(activity, "Water\nMark");
            ((RadioButton) activity.findViewById(R.id.class.getField(choice[0]).getInt(null))).setChecked(true);
            activity.findViewById(R.id.btnApply).performClick();

            Bitmap watermark = (Bitmap) bitmapField.get(activity.selectedfilter);
            // Both puts the file name without its extension and the location on two lines; GPS and
            // date-time each keep one of them.
            assertTrue(choice[0], watermark.sameAs(VideoEditorUtils.textAsBitmap(choice[1], 54.0f, Color.argb(200, 255, 255, 0))));
            // Lets this render finish before the next round starts another activity.
            Host.waitFor(activity::isFinishing);
        }
    }

    @Test
    public void textAsBitmapIsAsWideAsItsWidestLine() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(54.0f);
        paint.setFakeBoldText(true);
        Bitmap bitmap = VideoEditorUtils.textAsBitmap("clip\nLat:+32.0853 Long:+034.7818", 54.0f, Color.WHITE);
        // The width is the widest line's measured width rounded to the nearest pixel, so the
        // longer location line, not "clip", sets it.
        assertEquals((int) (paint.measureText("Lat:+32.0853 Long:+034.7818") + 0.5f), bitmap.getWidth());
        // The GPS-only watermark of a video with no location
        assertTrue(VideoEditorUtils.textAsBitmap("", 54.0f, Color.WHITE).getWidth() > 0);
    }
}
