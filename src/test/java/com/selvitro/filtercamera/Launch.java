/*
 * Runs one app screen inside Robolectric on a folder of the user's .jpg and .mp4 files. launch
 * copies the files into FVR, gives each video its real duration through
 * ShadowMediaMetadataRetriever, and starts the photo or video viewer. For editor or trimmer it
 * presses that button on the first video page and starts the activity that Intent names. After
 * waiting, it prints the visible texts and saves the drawn decor view as a PNG under target, or
 * reports that the screen closed.
 */
package com.selvitro.filtercamera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.selvitro.filtercamera.SpaceProj.SpacePhotoActivity;
import com.selvitro.filtercamera.SpaceProj.SpaceVideoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;

/**
 * The host's start of one screen on the user's own files (not part of the tests):
 * mvn -q test -Dtest=Launch -Dscreen=photos|videos|editor|trimmer -Dmedia=FOLDER [-Dgles=0x10000]
 * It copies the folder's .jpg and .mp4 files into external storage/FVR, starts the screen with the
 * extras its callers pass, prints the texts it shows and writes target/SCREEN.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Launch {

    @Test
    public void launch() throws Exception {
        String screen = System.getProperty("screen", "photos");
        // listFiles returns null for a missing folder, which the loop below treats as no files.
        File[] media = new File(System.getProperty("media", ".")).listFiles((d, name) -> name.endsWith(".jpg") || name.endsWith(".mp4"));
        Host.registerStandIns();
        File fvr = new File(Environment.getExternalStorageDirectory(), "FVR");
        fvr.mkdirs();
        for (File file : media != null ? media : new File[0]) {
            File copy = new File(fvr, file.getName());
            // With no replace option, the copy fails if FVR already holds a file of that name.
            Files.copy(file.toPath(), copy.toPath());
            if (file.getName().endsWith(".mp4"))
                ShadowMediaMetadataRetriever.addMetadata(copy.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, mp4DurationMs(copy));
        }

        Activity activity;
        if (screen.equals("photos")) {
            activity = start(SpacePhotoActivity.class, new Intent());
        } else {
            activity = start(SpaceVideoActivity.class, new Intent());
            ViewPager pager = activity.findViewById(R.id.view_pager);
            // A viewer that found no videos has already finished, so nothing is clicked.
            if (!screen.equals("videos") && !activity.isFinishing()) {
                // the editor and the trimmer get what the video viewer's Edit and Trim pass for the first video
                pager.getChildAt(0).findViewById(screen.equals("editor") ? R.id.pagervideo_menu_edit : R.id.pagervideo_menu_trim).performClick();
                // The Intent the click started supplies the extras for the next screen.
                Intent started = shadowOf(activity).getNextStartedActivity();
                activity = start(screen.equals("editor") ? com.selvitro.filtercamera.Editor.VideoEditorActivity.class : TrimmerActivity.class, started);
            }
        }
        // The condition never holds, so this always runs the full 500 rounds.
        Host.waitFor(() -> false); // lets Glide and Picasso finish
        if (activity.isFinishing()) {
            System.out.println(screen + ": the screen closed, no files of that kind");
            return;
        }
        View root = activity.getWindow().getDecorView();
        System.out.println(screen + ": " + activity.getClass().getSimpleName());
        printTexts(root);
        // The decor view's size comes from the w360dp-h640dp configuration.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File png = new File("target", screen + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + png.getAbsolutePath());
    }

    private static Activity start(Class<? extends Activity> screen, Intent extras) {
        Intent intent = new Intent(extras).setClass(RuntimeEnvironment.getApplication(), screen).putExtra("position", 0);
        // Integer.decode accepts the 0x hex form of the gles property, and 0x20000 is used when
        // none is given.
        return Host.withGlEs(Robolectric.buildActivity(screen, intent), Integer.decode(System.getProperty("gles", "0x20000"))).setup().get();
    }

    private static void printTexts(View view) {
        // A hidden view is skipped together with all its children.
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText().toString().replace('\n', ' '));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }

    /** The decoder's part: the duration in ms from the MP4 movie header (mvhd). */
    private static String mp4DurationMs(File file) throws Exception {
        byte[] data = Files.readAllBytes(file.toPath());
        for (int i = 0; i + 32 < data.length; i++) {
            if (data[i] == 'm' && data[i + 1] == 'v' && data[i + 2] == 'h' && data[i + 3] == 'd') {
                // The buffer starts after the tag; ByteBuffer reads big-endian, as MP4 fields are
                // stored.
                ByteBuffer header = ByteBuffer.wrap(data, i + 4, data.length - i - 4);
                boolean longDates = header.get() == 1;
                // Skips three flag bytes and the creation and modification times, which take four
                // bytes each in version 0 and eight each in version 1.
                header.position(header.position() + 3 + (longDates ? 16 : 8));
                // Masking reads the field as an unsigned 32-bit value.
                long timescale = header.getInt() & 0xffffffffL;
                long duration = longDates ? header.getLong() : header.getInt() & 0xffffffffL;
                // Duration is counted in timescale units per second: 3000 at a timescale of 600
                // gives 5000 ms.
                return String.valueOf(duration * 1000 / timescale);
            }
        }
        // No mvhd box was found.
        return null;
    }
}
