/*
 * Lets the user pick whole-second start and end points on two seek bars and renders that span of
 * the passed video to a new file with Mp4Composer. onCreate resolves the path, reads the duration
 * to size both bars and wires the Trim button. trimVideo builds the output name and runs the
 * composer. Its listener either registers the file and finishes with RESULT_OK and POSITION 0, or
 * deletes the partial output and re-enables the button.
 */
package com.selvitro.filtercamera;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.selvitro.filtercamera.Editor.VideoEditorActivity;
import com.selvitro.videoeditor.videoeditor.Mp4Composer;

import java.io.File;

/**
 * Cuts the range chosen between the start and the end bar out of EXTRA_VIDEO_PATH into a new file
 * beside the source, registers it in the gallery and returns RESULT_OK.
 */
public class TrimmerActivity extends AppCompatActivity {

    SeekBar seekBarStart, seekBarEnd;
    TextView txtRange;
    Button btnTrim;
    ProgressBar progressbar;
    private Context mContext;
    private String TAG = "filtercameraTAG";
    private String fullVideoFileName = "";
    /**
     * Set by trimVideo and read by the composer listener, both when registering the output and
     * when deleting a failed one.
     */
    private String outputFullVideoName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trimmer);

        if (mContext == null) {
            mContext = getApplicationContext();
        }
        Log.d(TAG, "TrimmerActivity::Oncreate");

        // A file path, or from API 29 on a content Uri string of the video
        fullVideoFileName = getIntent().getStringExtra("EXTRA_VIDEO_PATH");
        // MediaMetadataRetriever and Mp4Composer are given a path string here, so a content Uri
        // string is first mapped to a file path through FileUtil.
        if (fullVideoFileName.startsWith("content:"))
            fullVideoFileName = new FileUtil().getRealPathFromURI(Uri.parse(fullVideoFileName), mContext);

        // Stays 0 when the metadata read fails. Both bars then get a max of 0, and every trim
        // attempt stops at the end-after-start check.
        int duration = 0; // seconds
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fullVideoFileName);
            // The millisecond duration is truncated to whole seconds, so 5999 ms gives 5 and the
            // last partial second cannot be chosen.
            duration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000;
            retriever.release();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }

        txtRange = findViewById(R.id.txtRange);
        progressbar = findViewById(R.id.progressBar);
        seekBarStart = findViewById(R.id.seekBarStart);
        seekBarEnd = findViewById(R.id.seekBarEnd);
        SeekBar.OnSeekBarChangeListener rangeListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Both bars share this listener, so moving either one rewrites the whole range
                // from both positions.
                txtRange.setText(getTime(seekBarStart.getProgress()) + " - " + getTime(seekBarEnd.getProgress()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        };
        // The maxima are set before the end bar's progress, because setProgress clamps to the
        // current max (100 by default). Otherwise a longer video would start with its end at 100
        // seconds.
        seekBarStart.setMax(duration);
        seekBarEnd.setMax(duration);
        seekBarStart.setOnSeekBarChangeListener(rangeListener);
        seekBarEnd.setOnSeekBarChangeListener(rangeListener);
        seekBarEnd.setProgress(duration);
        // With a zero duration, setProgress changes nothing and the listener never fires, so the
        // initial range text is written here directly.
        txtRange.setText(getTime(0) + " - " + getTime(duration));

        btnTrim = findViewById(R.id.btnTrim);
        btnTrim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Bar positions are seconds; the long multiplier keeps the millisecond values
                // clear of int overflow.
                long startMs = seekBarStart.getProgress() * 1000L;
                long endMs = seekBarEnd.getProgress() * 1000L;
                if (endMs <= startMs) {
                    ToastMe("The end must come after the start");
                    return;
                }
                // Stays disabled for the whole render. Only the failure path turns it back on,
                // since success finishes the activity.
                btnTrim.setEnabled(false);
                trimVideo(startMs, endMs);
            }
        });
    }

    /**
     * Renders startMs to endMs of the source into <name>yyyyMMddHHmmss<ext> beside it.
     */
    private void trimVideo(long startMs, long endMs) {
        int pos_dot = fullVideoFileName.lastIndexOf(".");
        // The timestamp goes between the base name and the last extension, so /x/clip.mp4 becomes
        // /x/clip<timestamp>.mp4 in the same folder.
        outputFullVideoName = fullVideoFileName.substring(0, pos_dot)
                + VideoEditorActivity.getTimeStamp() + fullVideoFileName.substring(pos_dot);
        progressbar.setVisibility(View.VISIBLE);
        new Mp4Composer(fullVideoFileName, outputFullVideoName)
                .trim(startMs, endMs)
                .listener(new Mp4Composer.Listener() {
                    @Override
                    public void onProgress(double progress) {
                        progressbar.setProgress((int) (progress * 100));
                    }

                    @Override
                    public void onCompleted() {
                        Log.i(TAG, "SAVED VIDEO PATH: " + outputFullVideoName);
                        VideoEditorActivity.exportMp4ToGallery(getApplicationContext(), outputFullVideoName);
                        Intent returnIntent = new Intent();
                        // SpaceVideoActivity takes this value as the page to show when it reloads.
                        returnIntent.putExtra("POSITION", 0);
                        setResult(RESULT_OK, returnIntent);
                        finish();
                    }

                    @Override
                    public void onCanceled() {
                        // A cancel takes the failure path too, so its partial file is deleted and
                        // the button enabled again.
                        onFailed(new Exception("Trimming canceled"));
                    }

                    @Override
                    public void onFailed(Exception exception) {
                        Log.e(TAG, "onFailed(): " + exception.toString());
                        // Removes whatever the composer wrote so far, so a failed trim leaves no
                        // file beside the source.
                        new File(outputFullVideoName).delete();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                btnTrim.setEnabled(true);
                                ToastMe("Trimming failed");
                            }
                        });
                    }
                })
                .start();
    }

    private String getTime(int seconds) {
        // Hours, minutes and seconds, each at least two digits: 3725 seconds gives 01:02:05.
        return String.format("%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
    }

    private void ToastMe(String strMsg) {
        if (!isFinishing()) {
            Toast.makeText(getApplicationContext(), strMsg, Toast.LENGTH_LONG).show();
            Log.e(TAG, strMsg);
        }
    }
}
