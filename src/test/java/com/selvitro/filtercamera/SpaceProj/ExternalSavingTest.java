/*
 * Checks that, while the checkBoxSaveOnExternal preference is on and UriDir names a picked tree,
 * the video editor writes into that tree, the photo and video viewers list and delete its
 * documents, and failures show toasts. setUp puts one clip and one photo into DCIM/FVR under
 * external storage. It stores both preferences with commit(), so they are in place before any
 * activity is built. Each test drives the activities through Robolectric and checks files on disk,
 * toasts and preference values, using the page and deletion helpers of SpacePhotoActivityTest.
 */
package com.selvitro.filtercamera.SpaceProj;

import static com.selvitro.filtercamera.SpaceProj.SpacePhotoActivityTest.answerDeletion;
import static com.selvitro.filtercamera.SpaceProj.SpacePhotoActivityTest.page;
import static com.selvitro.filtercamera.SpaceProj.SpacePhotoActivityTest.pages;
import static com.selvitro.filtercamera.SpaceProj.SpacePhotoActivityTest.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.selvitro.filtercamera.Editor.VideoEditorActivity;
import com.selvitro.filtercamera.Editor.VideoEditorActivityTest;
import com.selvitro.filtercamera.FileUtilTest;
import com.selvitro.filtercamera.Host;
import com.selvitro.filtercamera.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Saving on a picked folder tree: checkBoxSaveOnExternal on, UriDir holding the tree. */
@RunWith(RobolectricTestRunner.class)
public class ExternalSavingTest {

    /**
     * Default preferences of the test application; the activities under test are expected to read
     * the same store, so edits made here steer them.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private File picked;

    @Before
    public void setUp() throws Exception {
        Host.registerStandIns();
        // DCIM/FVR matches the primary:DCIM/FVR tree stored in UriDir below, so files written here
        // are the tree's documents.
        picked = new File(Environment.getExternalStorageDirectory(), "DCIM/FVR");
        Host.writeFile(picked, "clip.mp4", "video bytes", 2000000L);
        Host.writeFile(picked, "photo.jpg", "jpg", 1000000L);
        prefs.edit().putBoolean("checkBoxSaveOnExternal", true).putString("UriDir", FileUtilTest.tree("primary:DCIM/FVR").toString()).commit();
    }

    /**
     * Builds the editor from the given intent, picks the Sepia filter and taps Apply; callers
     * check the outcome themselves, and one test waits for the editor to finish before it does.
     */
    private VideoEditorActivity applySepia(Intent intent) {
        VideoEditorActivity editor = Robolectric.buildActivity(VideoEditorActivity.class, intent).setup().get();
        VideoEditorActivityTest.pickFilter(editor, "Sepia");
        editor.findViewById(R.id.btnApply).performClick();
        return editor;
    }

    @Test
    public void editorOpenedFromTheViewerWritesIntoThePickedTree() throws Exception {
        Intent viewer = new Intent(RuntimeEnvironment.getApplication(), SpaceVideoActivity.class);
        // 0x20000 holds major version 2 in its upper 16 bits, the OpenGL ES version encoding
        // Android uses; the viewer's edit button is only enabled from version 2.
        SpaceVideoActivity videos = Host.withGlEs(Robolectric.buildActivity(SpaceVideoActivity.class, viewer), 0x20000).setup().get();
        page(videos).findViewById(R.id.pagervideo_menu_edit).performClick();
        // The editor is built from the intent the viewer started, so its input is the viewer's
        // first page, clip.mp4.
        VideoEditorActivity editor = applySepia(shadowOf(videos).getNextStartedActivity());
        assertTrue(Host.waitFor(editor::isFinishing));
        // Only new outputs match: FVR-, four digits, then five dash-separated two-digit groups,
        // ending in .mp4; clip.mp4 and photo.jpg do not.
        File[] outputs = picked.listFiles((d, name) -> name.matches("FVR-\\d{4}(-\\d\\d){5}\\.mp4"));
        assertEquals(1, outputs.length);
        // The output holds exactly the input's bytes, so this checks where the file lands rather
        // than its pixels.
        assertArrayEquals("video bytes".getBytes(), Files.readAllBytes(outputs[0].toPath()));
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
    }

    @Test
    public void noSavedTreeSwitchesExternalSavingOff() {
        // With UriDir gone there is no tree to write into, even though the checkbox is still on.
        prefs.edit().remove("UriDir").commit();
        applySepia(new Intent(RuntimeEnvironment.getApplication(), VideoEditorActivity.class)
                .putExtra("EXTRA_VIDEO_PATH", new File(picked, "clip.mp4").getPath()).putExtra("EXTRA_VIDEO_PATH_SHORT", "clip.mp4"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.reselect_external_directory), ShadowToast.getTextOfLatestToast());
        // The default of true means a false here can only come from a stored false, not from a
        // removed key.
        assertFalse(prefs.getBoolean("checkBoxSaveOnExternal", true));
    }

    @Test
    public void aMissingInputToastsAndLeavesNoOutput() {
        File input = new File(picked, "clip.mp4");
        // The input is removed before the editor starts, so applying the filter must fail.
        input.delete();
        VideoEditorActivity editor = applySepia(new Intent(RuntimeEnvironment.getApplication(), VideoEditorActivity.class)
                .putExtra("EXTRA_VIDEO_PATH", input.getPath()).putExtra("EXTRA_VIDEO_PATH_SHORT", "clip.mp4"));
        assertEquals("Applying Filter failed", ShadowToast.getTextOfLatestToast());
        // The button is enabled and the progress bar hidden again, so the user can retry.
        assertTrue(editor.findViewById(R.id.btnApply).isEnabled());
        assertFalse(editor.findViewById(R.id.progressBar).isShown());
        // Only photo.jpg is left: the deleted input stays gone and no partial output was written.
        assertArrayEquals(new String[] {"photo.jpg"}, picked.list());
    }

    @Test
    public void viewersListThePickedFolderAndDeleteItsDocuments() {
        // The photo viewer sees only photo.jpg, the tree's one image; deleting it leaves no photo,
        // so the viewer closes.
        SpacePhotoActivity photos = start(SpacePhotoActivity.class);
        assertEquals(1, pages(photos));
        answerDeletion(page(photos), DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(picked, "photo.jpg").exists());
        assertTrue(photos.isFinishing());

        // The video viewer, started afterwards, sees only clip.mp4.
        SpaceVideoActivity videos = start(SpaceVideoActivity.class);
        assertEquals(1, pages(videos));
        answerDeletion(page(videos), DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(picked, "clip.mp4").exists());
    }

    @Test
    public void deletingARecordingOutsideTheTreeToasts() throws Exception {
        // other.mp4 sits under FVR at the storage root, outside the picked DCIM/FVR tree; the test
        // expects confirming the first page's deletion to end in the deletion-error toast and to
        // leave this file in place.
        File outside = Host.writeFile(new File(Environment.getExternalStorageDirectory(), "FVR"), "other.mp4", "video", 3000000L);
        SpaceVideoActivity videos = start(SpaceVideoActivity.class);
        answerDeletion(page(videos), DialogInterface.BUTTON_POSITIVE);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_deletion_file), ShadowToast.getTextOfLatestToast());
        assertTrue(outside.exists());
    }
}
