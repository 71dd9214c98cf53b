/*
 * Checks the photo viewer: it pages the photos in FVR newest first, toggles a details panel,
 * deletes after confirmation, reloads at a neighbouring page and shares through a content provider
 * URI. The static helpers start, page, pageAt, pages and answerDeletion are also used by the video
 * and external-saving tests, which rely on the same pager and menu ids. start and answerDeletion
 * idle the main looper after acting, so assertions see the settled state.
 */
package com.selvitro.filtercamera.SpaceProj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.selvitro.filtercamera.Host;
import com.selvitro.filtercamera.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class SpacePhotoActivityTest {

    private File dir;

    @Before
    public void setUp() throws Exception {
        // The photos are written out of order, and the tests expect the one with the largest last
        // argument first: newest (3000000), then middle, then old (1000000).
        dir = new File(Environment.getExternalStorageDirectory(), "FVR");
        Host.writeFile(dir, "old.jpg", "a", 1000000L);
        Host.writeFile(dir, "newest.jpg", "b", 3000000L);
        Host.writeFile(dir, "middle.jpg", "c", 2000000L);
    }

    /**
     * Opens a viewer at page 0 and idles the main looper so work the activity posted has run
     * before the caller asserts.
     */
    public static <T extends Activity> T start(Class<T> screen) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("position", 0);
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The page the pager shows; pages are added in the order they are built, the current one first. */
    static View page(Activity activity) {
        return ((ViewPager) activity.findViewById(R.id.view_pager)).getChildAt(0);
    }

    /** The built page for position, found by the pager's own record of it. */
    static View pageAt(Activity activity, int position) throws Exception {
        ViewPager pager = activity.findViewById(R.id.view_pager);
        // ViewPager.LayoutParams keeps each child's adapter position in a non-public field named
        // position, read here by reflection because child order does not follow position.
        Field field = ViewPager.LayoutParams.class.getDeclaredField("position");
        field.setAccessible(true);
        for (int i = 0; i < pager.getChildCount(); i++)
            if (field.getInt(pager.getChildAt(i).getLayoutParams()) == position)
                return pager.getChildAt(i);
        // A position with no built page fails the test here.
        throw new AssertionError("No page " + position);
    }

    /**
     * Counts the adapter's items, which includes pages the pager has not built.
     */
    static int pages(Activity activity) {
        return ((ViewPager) activity.findViewById(R.id.view_pager)).getAdapter().getCount();
    }

    /**
     * Taps the page's delete button, answers the confirmation dialog with the given
     * DialogInterface button, then idles the main looper so the deletion and any reload run before
     * the caller checks. Photo pages use the same pagervideo_menu_delete id as video pages.
     */
    static void answerDeletion(View page, int button) {
        page.findViewById(R.id.pagervideo_menu_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pagesThePhotosNewestFirstWithDetails() {
        SpacePhotoActivity activity = start(SpacePhotoActivity.class);
        assertEquals(3, pages(activity));
        assertEquals("newest.jpg", activity.adapter.mFiles.get(0).FileName);
        assertEquals("old.jpg", activity.adapter.mFiles.get(2).FileName);

        View page = page(activity);
        page.findViewById(R.id.pagervideo_menu_info).performClick();
        assertEquals("Name: newest.jpg", ((TextView) page.findViewById(R.id.txtname)).getText().toString());
        assertTrue(((TextView) page.findViewById(R.id.txtdate)).getText().toString().startsWith("Date: "));
        // newest.jpg holds one byte, far under a megabyte, so the shown size is 0 MB.
        assertEquals("Size: 0 MB", ((TextView) page.findViewById(R.id.txtsize)).getText().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.layouttext).getVisibility());
        // A second tap on the info button hides the panel again.
        page.findViewById(R.id.pagervideo_menu_info).performClick();
        assertEquals(View.INVISIBLE, page.findViewById(R.id.layouttext).getVisibility());
    }

    @Test
    public void deleteAfterConfirmReloadsAndCancelKeeps() {
        SpacePhotoActivity activity = start(SpacePhotoActivity.class);
        // Cancel only toasts and keeps the file.
        answerDeletion(page(activity), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Deletion canceled", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(dir, "newest.jpg").exists());

        answerDeletion(page(activity), DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(dir, "newest.jpg").exists());
        // Confirming deletes the file and reloads the pager with one page fewer; two photos
        // remain, so the viewer stays open.
        assertEquals(2, pages(activity));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void deletingALaterPageReloadsAtThePageBeforeIt() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SpacePhotoActivity.class).putExtra("position", 1);
        // Starting at position 1 makes the pager build pages 0, 1 and 2 (one neighbour on each
        // side), so page 2 exists once the pager moves there.
        SpacePhotoActivity activity = Robolectric.buildActivity(SpacePhotoActivity.class, intent).setup().get();
        ViewPager pager = activity.findViewById(R.id.view_pager);
        pager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();

        // old.jpg is page 2, the last; after it is deleted, the viewer is expected to reload at
        // page 1, the page before it.
        answerDeletion(pageAt(activity, 2), DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(dir, "old.jpg").exists());
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.view_pager)).getCurrentItem());
    }

    @Test
    public void closesWhenNoPhotoIsLeft() {
        // Leaves newest.jpg as the only photo, so one deletion empties the viewer and it finishes.
        new File(dir, "old.jpg").delete();
        new File(dir, "middle.jpg").delete();
        SpacePhotoActivity activity = start(SpacePhotoActivity.class);
        answerDeletion(page(activity), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareSendsAContentUriOfTheProvider() throws Exception {
        ComponentName sharer = new ComponentName("com.example.share", "com.example.share.Share");
        // Registers an activity in the package manager that accepts ACTION_SEND of image/jpeg in
        // the default category, giving the share a match.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(sharer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/jpeg");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(sharer, filter);

        SpacePhotoActivity activity = start(SpacePhotoActivity.class);
        page(activity).findViewById(R.id.pagervideo_menu_share).performClick();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("image/jpeg", sent.getType());
        Uri shared = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared URI uses the content scheme and the app's provider authority rather than a
        // file path, while its path still ends in the photo's name.
        assertEquals(ContentResolver.SCHEME_CONTENT, shared.getScheme());
        assertEquals("com.selvitro.filtercamera.provider", shared.getAuthority());
        assertTrue(shared.getPath().endsWith("newest.jpg"));
    }
}
