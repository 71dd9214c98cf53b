/*
 * Lets the user pick one colour or effect filter for a recorded video, shows a still preview of
 * it, and re-encodes it with Mp4Composer into a new MP4 with that filter. onCreate reads the
 * video's names from the launching intent and fills a horizontal filter list. A click on the list
 * sets selectedFilterType and shows either the strength seekbar or the watermark radio groups.
 * Apply turns the selection and control values into a GlFilter and passes it to
 * renderVideoIntoMp4. When the external-saving preference is on, input and output go through file
 * descriptors opened on documents in a directory tree the user granted; otherwise plain file paths
 * are used, with the output next to the input. On success the new file is registered with the
 * media store and the activity finishes with RESULT_OK; on failure or cancel the partial output is
 * deleted and Apply is enabled again.
 */
package com.selvitro.filtercamera.Editor;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selvitro.filtercamera.Constants.VideoEditor_FilterType;
import com.selvitro.filtercamera.FileUtil;
import com.selvitro.filtercamera.R;
import com.selvitro.filtercamera.utils.SettingsUtils;
import com.selvitro.videoeditor.FillMode;
import com.selvitro.videoeditor.filter.GlContrastFilter;
import com.selvitro.videoeditor.filter.GlExposureFilter;
import com.selvitro.videoeditor.filter.GlFilter;
import com.selvitro.videoeditor.filter.GlGammaFilter;
import com.selvitro.videoeditor.filter.GlGrayScaleFilter;
import com.selvitro.videoeditor.filter.GlSepiaFilter;
import com.selvitro.videoeditor.filter.GlSharpenFilter;
import com.selvitro.videoeditor.filter.GlToneFilter;
import com.selvitro.videoeditor.filter.GlWatermarkFilter;
import com.selvitro.videoeditor.videoeditor.Mp4Composer;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class VideoEditorActivity extends AppCompatActivity {

    SeekBar seekbar;
    TextView txtseekbar;
    String strUri;
    Button btnSepia, btnBW, btnSharp, btnApply;
    RadioGroup radColorGroup, radSettingsGroup;
    int position;
    ProgressBar progressbar;
    SharedPreferences mSharedPreferences;
    /**
     * Read once in onCreate from the default shared preferences. It chooses descriptor-based
     * rendering in renderVideoIntoMp4 and the content URI as preview source. getOutputMediaDocFile
     * may switch the preference off, but this field keeps its value.
     */
    boolean IsSaveOnExternal = false;
    private Context mContext;
    private String TAG = "filtercameraTAG";
    private String EX_DIRECTORY = Environment.getExternalStorageDirectory().toString() + "/FVR";
    /**
     * File path of the render's output, used by exportMp4ToGallery and by the deletes in the
     * failure handlers. In external mode it is null until renderVideoIntoMp4 joins the tree's
     * directory path with the new document's name.
     */
    private String outputFullVideoName;
    private int filter;
    ImageView editorimageView;

    /**
     * Set by each Apply click for a chosen type: the WaterMark filter is built in
     * SetFilterWaterMark, and every other type directly in the click handler.
     */
    GlFilter selectedfilter = null;
    RecyclerView recyclerView;
    String fullPath = "";

    String fullVideoFileName = "";
    /**
     * Set only when the intent carries a non-empty stream extra. It is the preview source in
     * external mode or on Android 10 and later.
     */
    Uri uri = null;
    /**
     * Display name without a directory. getInputMediaDoc looks the input document up by this name,
     * and the watermark text takes it without its extension.
     */
    String shortVideoFileName = "";
    String gpsVideoFileName = "";
    String extension = ".mp4";
    /**
     * Stays None until a list item is clicked, and Apply ignores clicks while it is None. No list
     * item carries None, so once one is picked some filter always stays selected.
     */
    VideoEditor_FilterType selectedFilterType = VideoEditor_FilterType.None;

    /**
     * Opened in renderVideoIntoMp4 in external mode and kept in fields while Mp4Composer reads and
     * writes through their descriptors.
     */
    ParcelFileDescriptor inputpfd = null;
    ParcelFileDescriptor outputpfd = null;

    DocumentFile inputFile = null;
    DocumentFile outputFile = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_editor);

        if (mContext == null) {
            // The application context is used for preferences, documents and Glide. Glide's load
            // is then tied to the application's lifecycle rather than to this activity's.
            mContext = getApplicationContext();
        }
        Log.d(TAG, "VideoEditorActivity::Oncreate");

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        IsSaveOnExternal = mSharedPreferences.getBoolean("checkBoxSaveOnExternal", false);

        Intent intent = getIntent();
        if (intent == null) {
            finish();
        }

        radColorGroup = findViewById(R.id.radColorWaterMark);
        radSettingsGroup = findViewById(R.id.radSettingsWaterMark);

        ArrayList<videoeditor_item> items = new ArrayList<videoeditor_item>();
        videoeditor_arrayadapter adapter = new videoeditor_arrayadapter(R.layout.videoeditor_list_item, items);
        // Only changes which controls are visible. The filter object itself is built later, when
        // Apply is pressed.
        adapter.setOnClickListener(new videoeditor_arrayadapter.OnClickListener() {
            @Override
            public void onItemClick(View view, videoeditor_item obj, int pos) {
                Log.d(TAG, "VideoEditorActivity::" + obj.getName());
                selectedFilterType = obj.getFilter();
                // Each pick of an adjustable type resets the strength to 35. Apply maps that per
                // type: 35 gives gamma, exposure or contrast 0.35, and sharpness 1.75.
                if (selectedFilterType == VideoEditor_FilterType.Brightness || selectedFilterType == VideoEditor_FilterType.Contrast
                        || selectedFilterType == VideoEditor_FilterType.GammaCorrection || selectedFilterType == VideoEditor_FilterType.Sharpen) {
                    seekbar.setVisibility(View.VISIBLE);
                    seekbar.setProgress(35);
                    txtseekbar.setVisibility(View.VISIBLE);
                    txtseekbar.setText("35");
                    radColorGroup.setVisibility(View.INVISIBLE);
                    radSettingsGroup.setVisibility(View.INVISIBLE);
                } else if (selectedFilterType == VideoEditor_FilterType.WaterMark) {
                    seekbar.setVisibility(View.INVISIBLE);
                    txtseekbar.setVisibility(View.INVISIBLE);
                    radColorGroup.setVisibility(View.VISIBLE);
                    radSettingsGroup.setVisibility(View.VISIBLE);
                } else {
                    seekbar.setVisibility(View.INVISIBLE);
                    txtseekbar.setVisibility(View.INVISIBLE);
                    radColorGroup.setVisibility(View.INVISIBLE);
                    radSettingsGroup.setVisibility(View.INVISIBLE);
                }
            }
        });
        recyclerView = findViewById(R.id.recycle_item_list);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        // Items show in the order they are added here. The "\n" in a label splits it over two
        // lines, and the paired type is what the click handler and Apply switch on.
        items.add(new videoeditor_item("Black&\nWhite", VideoEditor_FilterType.BlackWhite));
        items.add(new videoeditor_item("Brighter", VideoEditor_FilterType.Brightness));
        items.add(new videoeditor_item("Contrast", VideoEditor_FilterType.Contrast));
        items.add(new videoeditor_item("Gamma\nCorrect", VideoEditor_FilterType.GammaCorrection));
        items.add(new videoeditor_item("Water\nMark", VideoEditor_FilterType.WaterMark));
        items.add(new videoeditor_item("Sharpen", VideoEditor_FilterType.Sharpen));
        items.add(new videoeditor_item("Sepia", VideoEditor_FilterType.Sepia));
        items.add(new videoeditor_item("Tone\nFilter", VideoEditor_FilterType.ToneFilter));



        // Full path of the recorded video. Path mode renders from it, and the output name in that
        // mode is derived from it.
        fullVideoFileName = intent.getStringExtra("EXTRA_VIDEO_PATH");
        String streamPath = intent.getStringExtra("EXTRA_VIDEO_PATH_STREAM");
        if (streamPath != null && !streamPath.equals("")) {
            uri = Uri.parse(streamPath);
        }
        shortVideoFileName = intent.getStringExtra("EXTRA_VIDEO_PATH_SHORT");
        gpsVideoFileName = intent.getStringExtra("LOCATION");
        // The extension keeps its dot, so "/dir/clip.mp4" gives ".mp4" and pos_dot points at that
        // dot.
        extension = fullVideoFileName.substring(fullVideoFileName.lastIndexOf("."));
        int pos_dot = fullVideoFileName.lastIndexOf(".");
        if (IsSaveOnExternal) {
            // With external saving on, the output is the document created in the picked tree when
            // rendering starts; its path is set there.
            outputFullVideoName = null;
        } else {
            // The output sits next to the input with a yyyyMMddHHmmss suffix, so "/dir/clip.mp4" on
            // 2026-12-17 at 14:25:30 becomes "/dir/clip20261217142530.mp4". Two renders of one file
            // in the same second get the same name.
            outputFullVideoName = fullVideoFileName.substring(0, pos_dot) + getTimeStamp() + extension;
        }
        editorimageView = findViewById(R.id.editorimageView);

        // Caches every decoded form on disk, shows the primary colour while loading, skips the
        // fade-in and asks for 32-bit ARGB pixels.
        RequestOptions requestOptions = new RequestOptions();
        requestOptions.diskCacheStrategy(DiskCacheStrategy.ALL);
        requestOptions.placeholder(R.color.colorPrimary);
        requestOptions.dontAnimate();
        requestOptions.format(DecodeFormat.PREFER_ARGB_8888);

        // The content URI is used when saving externally or on Android 10 and later; otherwise the
        // file path from the intent is loaded.
        if (IsSaveOnExternal || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Glide.with(mContext)
                    .load(uri)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }

                    })
                    .apply(requestOptions)
                    .error(R.drawable.ic_error)
                    .into(editorimageView);
        } else {
            Glide.with(mContext)
                    .load(fullVideoFileName)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .apply(requestOptions)
                    .error(R.drawable.ic_error)
                    .into(editorimageView);
        }
        progressbar = findViewById(R.id.progressBar);
        btnApply = findViewById(R.id.btnApply);
        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                try {
                    if (selectedFilterType != VideoEditor_FilterType.None) {
                        switch (selectedFilterType) {
                            case GammaCorrection:
                                selectedfilter = new GlGammaFilter();
                                // Integer progress becomes a fraction: 35 / 100 = 0.35.
                                float gamma = (float) seekbar.getProgress() / 100;
                                Log.d(TAG, "Seekbar:" + String.valueOf(gamma));
                                ((GlGammaFilter) selectedfilter).setGamma(gamma);
                                break;
                            case Brightness:
                                selectedfilter = new GlExposureFilter();
                                float exposure = (float) seekbar.getProgress() / 100;
                                Log.d(TAG, "Seekbar:" + String.valueOf(exposure));
                                ((GlExposureFilter) selectedfilter).setExposure(exposure);
                                break;
                            case ToneFilter:
                                selectedfilter = new GlToneFilter();
                                break;
                            case Contrast:
                                selectedfilter = new GlContrastFilter();
                                float contrast = (float) seekbar.getProgress() / 100;
                                ((GlContrastFilter) selectedfilter).setContrast(contrast);
                                break;
                            case WaterMark:
                                SetFilterWaterMark();
                                break;
                            case BlackWhite:
                                selectedfilter = new GlGrayScaleFilter();
                                break;
                            case Sepia:
                                selectedfilter = new GlSepiaFilter();
                                break;
                            case Sharpen:
                                selectedfilter = new GlSharpenFilter();
                                // Sharpness uses a divisor of 20 instead of 100, so 35 gives 1.75
                                // and the scale is five times wider than the other strengths.
                                float sharpness = (float) seekbar.getProgress() / 20;
                                Log.d(TAG, "Seekbar:" + String.valueOf(sharpness));
                                ((GlSharpenFilter) selectedfilter).setSharpness(sharpness);
                                break;
                        }
                        // The button is disabled after the call, so no second render starts while
                        // one runs. The composer's cancel and failure callbacks enable it again.
                        renderVideoIntoMp4(fullVideoFileName, selectedfilter);
                        btnApply.setEnabled(false);
                    }
                } catch (Throwable ex) {
                    // Any error while building the filter or opening files is only logged here.
                    // Messages to the user come from renderVideoIntoMp4 and its callbacks.
                    Log.e(TAG, ex.toString());
                }
            }
        });

        seekbar = findViewById(R.id.seekBarEditor);
        // The listener copies every new value into txtseekbar, including values set by the click
        // handler's setProgress. It runs only after onCreate has looked that view up below.
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                txtseekbar.setVisibility(View.VISIBLE);
                txtseekbar.setText(String.valueOf(i));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        txtseekbar = findViewById(R.id.txtseekbar);
        // Starts at "0" and is hidden until an adjustable filter is picked or the seekbar moves.
        txtseekbar.setText("0");
    }

    /**
     * Chooses the watermark text from the content radio group and its colour from the colour
     * group, renders the text to a bitmap, and stores a top-left GlWatermarkFilter in
     * selectedfilter.
     */
    private void SetFilterWaterMark() {
        // Default text, kept when the chosen field is empty in the Both or date/time cases.
        String filterValue = "BVR Ultimate";

        int id = radSettingsGroup.getCheckedRadioButtonId();
        RadioButton radioButtonBoth = findViewById(R.id.radBoth);
        RadioButton radioButtonGPS = findViewById(R.id.radGPS);
        RadioButton radioButtonDateTime = findViewById(R.id.radDateTime);

        // Both: the short name without its extension, then a line break and the GPS text. For
        // example "clip.mp4" and "48.1,11.5" give "clip\n48.1,11.5".
        if (id == radioButtonBoth.getId()) {
            if (!shortVideoFileName.equals("")) {
                int pos_dot = shortVideoFileName.lastIndexOf(".");
                filterValue = shortVideoFileName.substring(0, pos_dot);
            }
            if (!gpsVideoFileName.equals(""))
                filterValue += ("\n" + gpsVideoFileName);
        } else if (id == radioButtonGPS.getId()) {
            // GPS only: an empty GPS string leaves the watermark text empty, not the default.
            if (!gpsVideoFileName.equals(""))
                filterValue = gpsVideoFileName;
            else
                filterValue = "";
        } else {
            // Any other checked id, including none checked, uses the short name without its
            // extension.
            if (!shortVideoFileName.equals("")) {
                int pos_dot = shortVideoFileName.lastIndexOf(".");
                filterValue = shortVideoFileName.substring(0, pos_dot);
            }
        }

        id = radColorGroup.getCheckedRadioButtonId();
        RadioButton radioButtonBlack = findViewById(R.id.radBlack);
        RadioButton radioButtonWhite = findViewById(R.id.radWhite);
        RadioButton radioButtonYellow = findViewById(R.id.radYellow);


        // Yellow at alpha 200 (about 78% opaque) is the default when neither white nor black is
        // checked. The other colours keep the same alpha.
        int colorPicked = Color.argb(200, 255, 255, 0);
        if (id == radioButtonWhite.getId())
            colorPicked = Color.argb(200, 255, 255, 255);
        else if (id == radioButtonBlack.getId())
            colorPicked = Color.argb(200, 0, 0, 0);

        // The text is drawn at 54 in the picked colour, then placed at the top left of each frame.
        Bitmap bmpFilter = VideoEditorUtils.textAsBitmap(filterValue, 54.0f, colorPicked);
        selectedfilter = new GlWatermarkFilter(bmpFilter, GlWatermarkFilter.Position.LEFT_TOP);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Finds the input video in the saved directory tree by its display name. findFile returns null
     * when no child has that name, so the caller's getUri throws into its catch.
     */
    private DocumentFile getInputMediaDoc(Context context, String fullFileName) {
        SettingsUtils settingsUtils = new SettingsUtils(context);
        Uri directoryUri = settingsUtils.GetDir();

        DocumentFile pickedDir = DocumentFile.fromTreeUri(context, directoryUri);
        return pickedDir.findFile(fullFileName);
    }

    /**
     * Creates a new, empty MP4 document in the saved directory tree. It returns null, and tells
     * the user, when no directory has been saved.
     */
    private DocumentFile getOutputMediaDocFile(Context context) {
        SettingsUtils settingsUtils = new SettingsUtils(context);
        Uri directoryUri = settingsUtils.GetDir();
        if (directoryUri == null) {
            // commit writes synchronously, so later launches start with external saving off. This
            // activity's IsSaveOnExternal keeps its value.
            mSharedPreferences.edit().putBoolean("checkBoxSaveOnExternal", false).commit();
            ToastMe(getResources().getString(R.string.reselect_external_directory));
            return null;
        }

        DocumentFile pickedDir = DocumentFile.fromTreeUri(context, directoryUri);
        // Named from getDateStamp, with the MIME type set to video/mp4.
        return pickedDir.createFile("video/mp4", getDateStamp() + ".mp4");
    }

    private String getDateStamp() {
        // Produces "FVR-" followed by year, month, day, hour, minute and second, separated by
        // hyphens.
        return "FVR-" + new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date());
    }

    /**
     * Starts an asynchronous re-encode of the video with filter f. filename is used only in path
     * mode; external mode reads the document found by shortVideoFileName.
     */
    private void renderVideoIntoMp4(final String filename, GlFilter f) {
        if (IsSaveOnExternal) {
            try {

                // The output comes first: with no saved directory it switches external saving off
                // and asks the user to pick one again.
                DocumentFile docFileOutput = getOutputMediaDocFile(mContext);
                // Mode "rwt" opens the document for reading and writing and truncates it to empty
                // first.
                outputpfd = getApplicationContext().getContentResolver().openFileDescriptor(docFileOutput.getUri(), "rwt");
                // The directory path of the tree plus the document name gives a file path. The
                // gallery export and the File-based deletes below work with this path.
                outputFullVideoName = FileUtil.getDirectoryPathFromUri(mContext, new SettingsUtils(mContext).GetDir()) + File.separator + docFileOutput.getName();

                DocumentFile docFile = getInputMediaDoc(mContext, shortVideoFileName);
                inputpfd = getApplicationContext().getContentResolver().openFileDescriptor(docFile.getUri(), "r");


            } catch (Exception ex) {
                Log.e(TAG, ex.toString());
                // With no output document the user was already asked to pick the directory again.
                // Otherwise the input failed: the empty output is removed and the user is told.
                if (outputFullVideoName != null) {
                    new File(outputFullVideoName).delete();
                    ToastMe("Applying Filter failed");
                }
                // Thrown on, so Apply stays enabled and nothing renders
                throw new IllegalStateException(ex);
            }
            // The progress bar is shown only once both descriptors are open.
            progressbar.setVisibility(View.VISIBLE);



            // Keeps the whole frame inside the output with its aspect ratio, keeps the audio and
            // applies no flips. start returns at once and results arrive through the listener.
            new Mp4Composer(inputpfd.getFileDescriptor(), outputpfd.getFileDescriptor())
                    .fillMode(FillMode.PRESERVE_ASPECT_FIT)
                    .filter(f)
                    .mute(false)
                    .flipHorizontal(false)
                    .flipVertical(false)
                    .listener(new Mp4Composer.Listener() {
                        @Override
                        public void onProgress(double progress) {
                            Log.i(TAG, "SAVING PROGRESS: " + progress);
                            // Progress arrives as a fraction: 0.427 times 100, cast to int, gives
                            // 42.
                            progressbar.setProgress((int) (progress * 100));
                        }

                        @Override
                        public void onCompleted() {
                            Log.i(TAG, "onCompleted()");
                            // The path is registered before finishing, so the new video appears in
                            // the media store.
                            exportMp4ToGallery(getApplicationContext(), outputFullVideoName);

                            Log.i(TAG, "SAVED VIDEO PATH: " + outputFullVideoName);

                            // The caller gets RESULT_OK with a POSITION extra of 0.
                            Intent returnIntent = new Intent();
                            returnIntent.setData(Uri.parse("Result to be returned...."));
                            returnIntent.putExtra("POSITION", 0);
                            setResult(RESULT_OK, returnIntent);
                            finish();
                        }

                        @Override
                        public void onCanceled() {
                            File mOutputFullVideoFileName;
                            try {
                                mOutputFullVideoFileName = new File(outputFullVideoName);
                                // The output document is deleted so no truncated video stays.
                                if (mOutputFullVideoFileName.exists())
                                    mOutputFullVideoFileName.delete();
                            } catch (Exception ex) {
                                Log.e(TAG, ex.toString());
                            }

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    btnApply.setEnabled(true);
                                    ToastMe("Applying Filter failed");
                                }
                            });
                        }

                        @Override
                        public void onFailed(final Exception exception) {
                            Log.e(TAG, "onFailed(): " + exception.toString());
                            // The output is removed before the button comes back, so the next
                            // Apply starts without a partial file.
                            File mOutputFullVideoFileName = new File(outputFullVideoName);
                            if (mOutputFullVideoFileName.exists())
                                mOutputFullVideoFileName.delete();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    btnApply.setEnabled(true);
                                    ToastMe("Applying Filter failed");
                                }
                            });
                        }
                    })
                    .start();
        } else {
            // Path mode: the composer opens the input path and writes outputFullVideoName, which
            // onCreate set beside the input.
            progressbar.setVisibility(View.VISIBLE);
            new Mp4Composer(filename, outputFullVideoName)
                    .fillMode(FillMode.PRESERVE_ASPECT_FIT)
                    .filter(f)
                    .mute(false)
                    .flipHorizontal(false)
                    .flipVertical(false)
                    .listener(new Mp4Composer.Listener() {
                        @Override
                        public void onProgress(double progress) {
                            Log.i(TAG, "SAVING PROGRESS: " + progress);
                            progressbar.setProgress((int) (progress * 100));
                        }

                        @Override
                        public void onCompleted() {
                            Log.i(TAG, "onCompleted()");
                            // Registers the rendered file with the media store before returning
                            // RESULT_OK and closing.
                            exportMp4ToGallery(getApplicationContext(), outputFullVideoName);


                            Log.i(TAG, "SAVED VIDEO PATH: " + outputFullVideoName);

                            Intent returnIntent = new Intent();
                            returnIntent.setData(Uri.parse("Result to be returned...."));
                            returnIntent.putExtra("POSITION", 0);
                            setResult(RESULT_OK, returnIntent);
                            finish();
                        }

                        @Override
                        public void onCanceled() {
                            File mOutputFullVideoFileName;
                            try {
                                mOutputFullVideoFileName = new File(outputFullVideoName);
                                if (mOutputFullVideoFileName.exists())
                                    mOutputFullVideoFileName.delete();
                            } catch (Exception ex) {
                                Log.e(TAG, ex.toString());
                            }

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    btnApply.setEnabled(true);
                                    ToastMe("Applying Filter failed");
                                }
                            });
                        }

                        @Override
                        public void onFailed(final Exception exception) {
                            Log.e(TAG, "onFailed(): " + exception.toString());
                            File mOutputFullVideoFileName = new File(outputFullVideoName);
                            if (mOutputFullVideoFileName.exists())
                                mOutputFullVideoFileName.delete();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    btnApply.setEnabled(true);
                                    ToastMe("Applying Filter failed");
                                }
                            });
                        }
                    })
                    .start();
        }
    }

    public static void exportMp4ToGallery(Context context, String filePath) {
        final ContentValues values = new ContentValues(2);
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.DATA, filePath);
        context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + filePath)));
    }

    public File getAndroidMoviesFolder() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    }

    public String getVideoFilePath() {
        return getAndroidMoviesFolder().getAbsolutePath() + "/" + "temp_video.mp4";
    }

    public static String getTimeStamp() {
        // Fourteen digits, from year down to second. onCreate appends it to the input's base name.
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }


    /**
     * Shows a long toast and logs the message, but only while the activity is not finishing. Any
     * exception from this is logged and swallowed.
     */
    private void ToastMe(String strMsg) {
        try {
            if (!isFinishing()) {
                Toast.makeText(getApplicationContext(), strMsg, Toast.LENGTH_LONG).show();
                Log.e(TAG, strMsg);
            }
        } catch (Exception ex) {
            Log.d(TAG, ex.toString());
        }
    }
}
