/*
 * Shows the JPG photos of one folder as swipeable pages, starting at the page index passed in the
 * intent. onCreate picks the folder: the FVR folder on external storage, or the folder chosen in
 * settings when the checkBoxSaveOnExternal preference is on and SettingsUtils still returns its
 * URI. Each onResume scans that folder and builds a new SpacePhotoGalleryAdapter. The adapter
 * reports a deletion back through its listener, which rescans at the page it reports, and the
 * activity closes once the folder holds no JPG files.
 */
package com.selvitro.filtercamera.SpaceProj;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.selvitro.filtercamera.FileUtil;
import com.selvitro.filtercamera.R;
import com.selvitro.filtercamera.SquareViewItem;
import com.selvitro.filtercamera.utils.SettingsUtils;

import java.util.List;

public class SpacePhotoActivity extends Activity {

    Context mContext = null;
    private ImageView mImageView;

    SpacePhotoGalleryAdapter adapter;

    final int REQ_FOR_TRIMMING = 3001;
    private List<SquareViewItem> mFiles;

    String DIRECTORY =
            Environment.getExternalStorageDirectory().toString() + "/FVR";

    boolean IsSaveOnExternal = false;

    private static final String TAG = "filtercameraTAG";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_detail);
        // recived file full path from previous activity
        String tempFileName = getIntent().getStringExtra("FileName");


        position = getIntent().getIntExtra("position",0);

        // mContext starts null, so onCreate always sets it to the application context, which is
        // then used for preferences, file scans and toasts.
        if (mContext == null)
            mContext = getApplicationContext();

        Log.d(TAG, "SpacePhotoActivity::Oncreate");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        IsSaveOnExternal = prefs.getBoolean("checkBoxSaveOnExternal", false);
        DIRECTORY = Environment.getExternalStorageDirectory().toString() + "/FVR";
        if (IsSaveOnExternal)
        {
            SettingsUtils settingsUtils = new SettingsUtils(mContext);
            Uri tmp = settingsUtils.GetDir();
            if (tmp == null) {
                // The preference is cleared when the chosen folder is gone, so this screen and the
                // adapter's delete path both fall back to internal storage.
                prefs.edit().putBoolean("checkBoxSaveOnExternal", false).commit();
                IsSaveOnExternal = false;
            } else { // is external and the URI wasnt deleted
                DIRECTORY = FileUtil.getDirectoryPathFromUri(mContext, tmp);
            }
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the foreground, so files added or removed meanwhile show up,
        // reopening at the last kept page.
        ReloadSpaceGallery(position); // will load the photos
    }


    /**
     * Starts as the intent's page and is replaced by the page reported after a deletion.
     */
    int position=0;

    /**
     * Reloading all photos, closing the activity when there are none
     *
     * @param position
     */
    void ReloadSpaceGallery(int position)
    {
        mFiles = FileUtil.findImageFilesInDirectory(DIRECTORY, new String[] {"jpg"},mContext);

        if (mFiles.size()<1)
        {
            // With no photos left, for example after deleting the last one, the screen closes.
            finish();
        }
        else {
            ViewPager viewpager = findViewById(R.id.view_pager);
            // The adapter receives the page shown as its position.
            adapter = new SpacePhotoGalleryAdapter(this, mFiles, position);
            viewpager.setAdapter(adapter);
            viewpager.setCurrentItem(position);
            // Each reload creates a new adapter, so the listener has to be set again here; without
            // it deletions would not trigger a rescan and the adapter's toasts would be dropped.
            RegisterSquareItems();
            viewpager.setAdapter(adapter);
            viewpager.setCurrentItem(position);
        }



    } // ReloadSpaceGallery


    /**
     * Controls an item when clicked by user
     */
    private void RegisterSquareItems() {
        adapter.setOnClickListener(new SpacePhotoGalleryAdapter.OnClickListener() {
            @Override
            public void onPositionChanged(int position,boolean fromdelete) {
                Log.d(TAG, "Pos:" + String.valueOf(position));

                // reload only when the change came from a deletion
                if (fromdelete) {
                    // Kept in the field so the next onResume also opens here; for example,
                    // deleting page 3 reports 2, and the rebuilt pager shows page 2.
                    SpacePhotoActivity.this.position = position;
                        ReloadSpaceGallery(SpacePhotoActivity.this.position);
                        Log.d(TAG, "Position chaneged : " + position);
                }
            }

            @Override
            public void SendToast(String message) {
                ToastMe(message);
            }

            @Override
            public void onItemDeleted() {
                Log.d(TAG, "SpaceVideoActivity::RegisterSquareItems::onItemDeleted ");
                // reload the gallery at the current position
                ReloadSpaceGallery(position);

            }


        });
    } // RegisterSquareItems


    // Show toast for user . Can be used upon execution errors or some other logic control
    void ToastMe(String message) {
        try {
            if (isFinishing()) // means the user left the activity
                return;

            // The application context is used so the toast does not depend on this activity.
            Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
            toast.show();
            Log.e(TAG, message);
        } catch (Exception ex) {
            Log.d(TAG, ex.toString());
        }
    } // ToastMe

}
