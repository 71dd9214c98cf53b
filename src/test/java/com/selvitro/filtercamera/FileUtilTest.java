/*
 * Robolectric tests of FileUtil against the MediaStore and external-storage documents providers
 * that Host registers. setUp writes two videos in FVR, one of them empty, plus a video in Movies
 * and a photo in DCIM, each with its own last-modified time. The tests check the media listings,
 * real-path lookups, the .nomedia marker on plain folders and on picked trees, and the mapping of
 * tree Uris to folder paths.
 */
package com.selvitro.filtercamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import androidx.core.content.ContextCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import host.ExternalStorageDocumentsProvider;

@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final File root = Environment.getExternalStorageDirectory();
    private File recording;

    @Before
    public void setUp() throws Exception {
        Host.registerStandIns();
        recording = Host.writeFile(new File(root, "FVR"), "clip.mp4", "video", 2000000L);
        Host.writeFile(new File(root, "FVR"), "empty.mp4", "", 3000000L);
        Host.writeFile(new File(root, "Movies"), "other.mp4", "video", 1000000L);
        Host.writeFile(new File(root, "DCIM"), "photo.jpg", "jpg", 1000000L);
    }

    /**
     * Builds a tree Uri on the documents provider; "primary:FVR", for instance, names the FVR
     * folder at the root of the primary volume.
     */
    public static Uri tree(String documentId) {
        return DocumentsContract.buildTreeDocumentUri(ExternalStorageDocumentsProvider.AUTHORITY, documentId);
    }

    @Test
    public void listsTheMediaIndex() {
        // Only the DCIM photo is listed, none of the three videos.
        assertEquals(Collections.singletonList(new File(root, "DCIM/photo.jpg").getPath()), FileUtil.findMediaFiles(app));

        List<SquareViewItem> videos = FileUtil.findVideoFilesInDirectory(null, null, app);
        // Neither the empty empty.mp4 nor the Movies video is in this listing, only clip.mp4.
        assertEquals(1, videos.size());
        assertEquals(recording.getPath(), videos.get(0).AbsolutePath);
        assertEquals("clip.mp4", videos.get(0).FileName);
        assertEquals(recording.getPath(), new FileUtil().getRealPathFromURI(videos.get(0).uri, app));
        // A Uri whose authority no provider serves falls back to its own path.
        assertEquals("/x/y.mp4", new FileUtil().getRealPathFromURI(Uri.parse("content://nothing/x/y.mp4"), app));
        recording.delete();
        // Once the file is gone, its MediaStore Uri resolves to no path.
        assertNull(new FileUtil().getRealPathFromURI(videos.get(0).uri, app));
    }

    @Test
    public void setHiddenTogglesTheMarkerAndRescans() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File folder = new File(root, "FVR");
        FileUtil.SetHidden(folder.getPath(), true, activity);
        assertTrue(new File(folder, ".nomedia").exists());
        // The first broadcast is the scan request for the new marker file.
        Intent scan = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(new File(folder, ".nomedia")), scan.getData());
        FileUtil.SetHidden(folder.getPath(), false, activity);
        assertFalse(new File(folder, ".nomedia").exists());
    }

    @Test
    public void setHiddenOnRemovableSDTogglesOneMarkerInThePickedTree() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Uri picked = tree("primary:FVR");
        assertTrue(FileUtil.SetHiddenOnRemovableSD(activity, true, picked));
        // A second hide on the same tree must not add a marker. Every name starting with .nomedia
        // is counted, so a renamed second copy would also show up.
        assertTrue(FileUtil.SetHiddenOnRemovableSD(activity, true, picked));
        List<String> markers = new ArrayList<>();
        for (String name : new File(root, "FVR").list())
            if (name.startsWith(".nomedia"))
                markers.add(name);
        assertEquals(Collections.singletonList(".nomedia"), markers);

        // Unhiding removes the one marker and reports success.
        assertTrue(FileUtil.SetHiddenOnRemovableSD(activity, false, picked));
        assertFalse(new File(root, "FVR/.nomedia").exists());
    }

    @Test
    public void mapsTreeUrisToFolders() {
        assertEquals("/sdcard/FVR", FileUtil.getDirectoryPathFromUri(app, Uri.parse("file:///sdcard/FVR")));
        // primary: ids resolve under the external storage root.
        assertEquals(root + "/DCIM/FVR", FileUtil.getDirectoryPathFromUri(app, tree("primary:DCIM/FVR")));
        // raw: ids carry the absolute path after the colon.
        assertEquals("/storage/x", FileUtil.getDirectoryPathFromUri(app, tree("raw:/storage/x")));

        // A removable volume is found by its id among the app's external files dirs.
        String filesDir = ContextCompat.getExternalFilesDirs(app, null)[0].getPath();
        // For a files dir of the form R/Android/..., R is the volume root and its last path
        // segment is the volume id that the tree Uri carries.
        String volume = new File(filesDir.substring(0, filesDir.indexOf("/Android/"))).getName();
        String volumeRoot = filesDir.substring(0, filesDir.indexOf("/Android/"));
        assertEquals(volumeRoot + "/FVR", FileUtil.getDirectoryPathFromUri(app, tree(volume + ":FVR")));
    }
}
