package com.selvitro.filtercamera.SpaceProj;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.viewpager.widget.ViewPager;

import com.selvitro.filtercamera.FileUtil;
import com.selvitro.filtercamera.R;
import com.selvitro.filtercamera.SquareViewItem;

import java.util.List;

/**
 * Full-screen pager over the recorded videos, in the same folder as the photo screen. It reloads
 * on every resume, after each deletion and after an edit or trim, and closes itself when no videos
 * remain.
 */
public class SpaceVideoActivity extends SpacePhotoActivity {

    final int REQ_FOR_EDITING = 3002;
    private static final String TAG = "filtercameraTAG";

    /**
     * Reloading all videos, closing the activity when there are none
     */
    @Override
    void ReloadSpaceGallery(int position) {
        List<SquareViewItem> files = FileUtil.findVideoFilesInDirectory(DIRECTORY, new String[] {"mp4"}, mContext);

        // A failed listing (null) counts as none
        if (files == null || files.size() < 1) {
            finish();
            return;
        }
        ViewPager viewpager = findViewById(R.id.view_pager);
        SpaceVideoGalleryAdapter videoAdapter = new SpaceVideoGalleryAdapter(this, files, position);
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        videoAdapter.SetSupportOpengl(activityManager.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000);
        videoAdapter.setOnClickListener(new SpaceVideoGalleryAdapter.OnClickListener() {
            @Override
            public void onPositionChanged(int position, boolean isOnDelete) {
                // reload only when the change came from a deletion
                if (isOnDelete) {
                    SpaceVideoActivity.this.position = position;
                    ReloadSpaceGallery(position);
                }
            }

            @Override
            public void SendToast(String msg) {
                ToastMe(msg);
            }

            @Override
            public void onItemDeleted() {
                ReloadSpaceGallery(SpaceVideoActivity.this.position);
            }

            @Override
            public void onItemTrimmed() {
                ReloadSpaceGallery(SpaceVideoActivity.this.position);
            }
        });
        viewpager.setAdapter(videoAdapter);
        viewpager.setCurrentItem(position);
    }

    /**
     * A trim or an edit that saved a new file reports the page to show; onResume then reloads.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "SpaceVideoActivity::onActivityResult " + requestCode + " " + resultCode);
        if ((requestCode == REQ_FOR_TRIMMING || requestCode == REQ_FOR_EDITING) && resultCode == RESULT_OK && data != null)
            position = data.getIntExtra("POSITION", 0);
    }
}
