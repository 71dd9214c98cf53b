/*
 * Checks the trimmer on a 30-second clip in FVR: a valid range produces a new file beside the
 * source and ends with RESULT_OK, while an end before the start shows a toast and writes nothing.
 * setUp registers the duration by the source's path and builds the trimmer with that path and the
 * short name, leaving it ready for the seek bars to be set.
 */
package com.selvitro.filtercamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class TrimmerActivityTest {

    private File dir;
    private TrimmerActivity trimmer;

    @Before
    public void setUp() throws Exception {
        Host.registerStandIns();
        dir = new File(Environment.getExternalStorageDirectory(), "FVR");
        File source = Host.writeFile(dir, "clip.mp4", "video bytes", 1000000L);
        // A duration of 30000 ms sets the end bar's maximum to 30, one step per second.
        ShadowMediaMetadataRetriever.addMetadata(source.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "30000");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TrimmerActivity.class)
                .putExtra("EXTRA_VIDEO_PATH", source.getPath()).putExtra("EXTRA_VIDEO_PATH_SHORT", "clip.mp4");
        trimmer = Robolectric.buildActivity(TrimmerActivity.class, intent).setup().get();
    }

    /**
     * Counts outputs named clip, then fourteen digits, then .mp4; the source clip.mp4 itself does
     * not match.
     */
    private int outputs() {
        return dir.listFiles((d, name) -> name.matches("clip\\d{14}\\.mp4")).length;
    }

    @Test
    public void trimsTheRangeIntoANewFileBesideTheSource() throws Exception {
        assertEquals(30, trimmer.seekBarEnd.getMax());
        trimmer.seekBarStart.setProgress(5);
        trimmer.seekBarEnd.setProgress(20);
        // Positions 5 and 20 are seconds, shown as 00:00:05 - 00:00:20.
        assertEquals("00:00:05 - 00:00:20", trimmer.txtRange.getText().toString());
        trimmer.btnTrim.performClick();

        // Trimming runs off the main thread, and the activity finishing marks its end.
        assertTrue(Host.waitFor(trimmer::isFinishing));
        assertEquals(1, outputs());
        assertEquals(Activity.RESULT_OK, shadowOf(trimmer).getResultCode());
    }

    @Test
    public void anEndBeforeTheStartToastsAndWritesNothing() throws Exception {
        trimmer.seekBarStart.setProgress(20);
        trimmer.seekBarEnd.setProgress(5);
        trimmer.btnTrim.performClick();
        // The sleep gives any background work time to write a file before the test checks that
        // none appeared.
        Thread.sleep(200);

        assertEquals("The end must come after the start", ShadowToast.getTextOfLatestToast());
        assertEquals(0, outputs());
        assertFalse(trimmer.isFinishing());
    }
}
