/*
 * Shows one video per page of a ViewPager, taking each page's data from a shared list of
 * SquareViewItem, and attaches the per-video actions: a details panel, trim, edit, delete, share
 * and play. Each page gets its thumbnail from Picasso with a VideoRequestHandler when IsHuawei is
 * set, and from Glide otherwise, with Picasso as a fallback. From Android 10 (Q) on, the code
 * works through each item's content uri. Below that, it uses AbsolutePath, wrapped through a
 * FileProvider when another app must read it. Page builds and confirmed deletions are reported
 * through the OnClickListener, which also carries every user message. Without a listener, both the
 * position reports and the messages are dropped.
 */
package com.selvitro.filtercamera.SpaceProj;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.viewpager.widget.PagerAdapter;

import com.selvitro.filtercamera.Editor.VideoEditorActivity;
import com.selvitro.filtercamera.R;
import com.selvitro.filtercamera.SquareViewItem;
import com.selvitro.filtercamera.TrimmerActivity;
import com.selvitro.filtercamera.utils.SettingsUtils;
import com.selvitro.filtercamera.utils.Utils;
import com.selvitro.filtercamera.zoomablerecycler.VideoRequestHandler;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class SpaceVideoGalleryAdapter extends PagerAdapter {


    public static String sColor = "#7D9067";
    public static int sMargin = 2;
    public static int sCorner = 15;
    public static int sBorder = 10;
    /**
     * Request codes for startActivityForResult, so the host Activity's onActivityResult can tell a
     * returning trim (3001) from a returning edit (3002).
     */
    final int REQ_FOR_TRIMMING = 3001;
    final int REQ_FOR_EDITING = 3002;
    Context mContext;
    LayoutInflater mLayoutInflater;
    /**
     * Built lazily by the first page that needs Picasso, then shared by every later page,
     * including the Glide fallback path.
     */
    Picasso pic;
    VideoRequestHandler requestHandler;
    /**
     * Shared by all pages. instantiateItem writes it, and the delete confirmation overwrites it
     * before it derives the position it reports.
     */
    int mPosition;
    private List<SquareViewItem> mFiles;
    private String DIRECTORY = Environment.getExternalStorageDirectory().toString() + "/FVR";
    private String TAG = "filtercameraTAG";
    private boolean IsHuawei = false;
    /**
     * When null, ToastMe shows nothing and no position callbacks are sent.
     */
    private OnClickListener onClickListener = null;
    /**
     * Read only inside instantiateItem, so SetSupportOpengl affects only the pages built after it
     * is called.
     */
    private boolean supportsEs2 = true;

    /**
     * The device check runs once here, and its result is kept in IsHuawei for every page this
     * adapter builds.
     */
    SpaceVideoGalleryAdapter(Context context, List<SquareViewItem> files, int position) {
        mFiles = files;
        mContext = context;
        mPosition = position;
        IsHuawei = Utils.CheckIfHuawei();
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Must be set before pages are built if their onPositionChanged(position, false) reports and
     * all messages are wanted.
     */
    public void setOnClickListener(OnClickListener clickListener) {
        onClickListener = clickListener;
    }

    public void SetSupportOpengl(boolean supports) {
        supportsEs2 = supports;
    }

    /**
     * Reads the list size live. If entries are added or removed, the ViewPager must be told
     * through notifyDataSetChanged, or it keeps the old count.
     */
    @Override
    public int getCount() {
        return mFiles.size();
    }

    /**
     * The object is the inflated page root returned by instantiateItem, so the cast holds only
     * while pager_video_item has a ConstraintLayout as its root.
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == ((ConstraintLayout) object);
    }

    /**
     * Builds one page, adds it to the container and wires its buttons. Every listener captures the
     * final position and reads mFiles.get(position) at click time, so each button acts on whatever
     * item sits at that index when it is pressed.
     */
    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        Log.d(TAG, "SpaceVideoGalleryAdapter::instantiateItem " + position);

        View itemView = mLayoutInflater.inflate(R.layout.pager_video_item, container, false);
        // ViewPager also builds neighbouring pages ahead of time. So mPosition is the last page
        // built, which may not be the page on screen. The delete handler sets it to the deleted
        // page before it derives the reported position.
        mPosition = position;
        if (onClickListener != null) {
            // Fired for every page built, including off-screen neighbours. The false flag
            // separates these reports from the true sent after a deletion.
            onClickListener.onPositionChanged(position, false);
        }

        final ImageView imageView = itemView.findViewById(R.id.imageView);
        final ImageView share = itemView.findViewById(R.id.pagervideo_menu_share);
        final ImageView info = itemView.findViewById(R.id.pagervideo_menu_info);
        final ImageView delete = itemView.findViewById(R.id.pagervideo_menu_delete);
        final ImageView edit = itemView.findViewById(R.id.pagervideo_menu_edit);
        final ImageView trim = itemView.findViewById(R.id.pagervideo_menu_trim);

        // Huawei devices load the thumbnail through Picasso instead of Glide
        if (IsHuawei) {
            try {
                if (requestHandler == null)
                    requestHandler = new VideoRequestHandler();
                if (pic == null)
                    pic = new Picasso.Builder(mContext).addRequestHandler(requestHandler).build();

                SquareViewItem squareviewitem = mFiles.get(position);
                pic.load(requestHandler.SCHEME_VIDEO + ":" + squareviewitem.AbsolutePath).error(R.drawable.ic_error).into(imageView);
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        } else {
            try {
                RequestOptions options = new RequestOptions();
                // ALL caches both the original data and the resized result. The primary colour
                // shows while loading, and ARGB_8888 keeps full colour depth in the decoded
                // thumbnail.
                options.diskCacheStrategy(DiskCacheStrategy.ALL);
                options.placeholder(R.color.colorPrimary);
                options.dontAnimate();
                options.format(DecodeFormat.PREFER_ARGB_8888);
                SquareViewItem squareviewitem = mFiles.get(position);
                // Android 10 and above load the content uri, and older versions load the file
                // path.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    Glide.with(mContext).load(squareviewitem.uri)
                            .listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    // Returning false from both callbacks lets Glide carry on as
                                    // usual: the error drawable on failure and the image itself on
                                    // success.
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    return false;
                                }
                            }).apply(options).error(R.drawable.ic_error).into(imageView);
                else
                    Glide.with(mContext).load(squareviewitem.AbsolutePath)
                            .listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    return false;
                                }
                            }).apply(options).error(R.drawable.ic_error).into(imageView);
            } catch (Exception e) {
                // Only exceptions thrown while the request is being built reach this point. A load
                // that fails later goes through onLoadFailed and shows ic_error instead.
                Log.e(TAG, e.toString());
                // Fall back to Picasso when Glide fails
                try {

                    if (requestHandler == null)
                        requestHandler = new VideoRequestHandler();
                    if (pic == null)
                        pic = new Picasso.Builder(mContext).addRequestHandler(requestHandler).build();

                    SquareViewItem squareviewitem = mFiles.get(position);

                    // Unlike the first Picasso branch, fit() scales the thumbnail to the
                    // ImageView's measured size.
                    pic.load(requestHandler.SCHEME_VIDEO + ":" + squareviewitem.AbsolutePath).fit().error(R.drawable.ic_error).into(imageView);
                } catch (Exception ex) {
                    Log.e(TAG, ex.toString());
                }
            }
        }

        // The page must be in the container before it is returned, and destroyItem removes it
        // again.
        container.addView(itemView);
        info.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The page's own panel decides: a tap hides it, or loads the details when it is
                // hidden, again after a failed load.
                if (itemView.findViewById(R.id.layouttext).getVisibility() != View.VISIBLE) {
                    // A new retriever for each tap, released in the finally block whether or not
                    // the details load.
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    try {
                        Log.d(TAG, "Info");
                        SquareViewItem squareviewitem = mFiles.get(position);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            retriever.setDataSource(mContext, squareviewitem.uri);
                        } else {
                            retriever.setDataSource(mContext, Uri.fromFile(new File(squareviewitem.AbsolutePath)));
                        }
                        // The frame rate comes from the track format, not from the retriever. -1
                        // marks "not found", and the frame-rate line is then left unchanged.
                        MediaExtractor mediaExtractor = new MediaExtractor();
                        int frameRate = -1;
                        try {

                            // Always opens the content uri. Any failure is only logged, so the
                            // rest of the panel still loads with frameRate at -1.
                            mediaExtractor.setDataSource(mContext, squareviewitem.uri, null);
                            int numTracks = mediaExtractor.getTrackCount();
                            // If more than one video track declares a frame rate, the last one
                            // wins.
                            for (int i = 0; i < numTracks; ++i) {
                                MediaFormat format = mediaExtractor.getTrackFormat(i);
                                String mime = format.getString(MediaFormat.KEY_MIME);
                                if (mime.startsWith("video/")) {
                                    if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                                        frameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE);
                                    }
                                }
                            }
                        } catch (IOException e) {
                            Log.e(TAG, e.toString());
                        } catch (Exception x) {  // the file might be corrupted
                            Log.e(TAG, x.toString());
                        } finally {
                            mediaExtractor.release();
                        }

                        TextView txtname = itemView.findViewById(R.id.txtname);
                        txtname.setText(mContext.getString(R.string.space_details_title) + squareviewitem.FileName);
                        txtname.setVisibility(View.VISIBLE);
                        TextView txtdate = itemView.findViewById(R.id.txtdate);
                        txtdate.setText(mContext.getString(R.string.space_details_date) + squareviewitem.LastModDate);
                        TextView txtsize = itemView.findViewById(R.id.txtsize);
                        txtsize.setText(mContext.getString(R.string.space_details_size) + squareviewitem.File_size);
                        TextView txtduration = itemView.findViewById(R.id.txtduration);
                        String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        // METADATA_KEY_DURATION is in milliseconds, so this holds whole seconds.
                        // For example, "3725000" gives 3725 s, which formats as
                        // 01:02:05. A missing duration makes parseInt throw; the rest of the
                        // panel is then skipped and the user is told.
                        int timeInSec = Integer.parseInt(time) / 1000;
                        int hours = timeInSec / 3600;
                        int minutes = (timeInSec % 3600) / 60;
                        int seconds = timeInSec % 60;
                        // The formatted length is written back into the shared item, so other code
                        // holding the same SquareViewItem sees it.
                        squareviewitem.Length = String.format("%02d:%02d:%02d", hours, minutes, seconds);
                        txtduration.setText(mContext.getString(R.string.space_details_duration) + squareviewitem.Length);
                        TextView txtdim = itemView.findViewById(R.id.txtdimention);
                        String Vwidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                        String Vheight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                        txtdim.setText(mContext.getString(R.string.pref_choose_resolutions) + ": " + Vwidth + " X " + Vheight);
                        // Loc is a signed latitude followed by a signed longitude
                        TextView txtloc = itemView.findViewById(R.id.txtlocation);
                        String Loc = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION);
                        if ((Loc != null) && (!Loc.equals(""))) {
                            int chh_index = Math.max(Loc.lastIndexOf('-'), Loc.lastIndexOf('+')); // sign of the longitude
                            // Lat runs up to the longitude sign, Long from that sign to the final
                            // "/", each with its sign: "+32.0853+034.7818/" shows +32.0853 and
                            // +034.7818.
                            String Lat = Loc.substring(0, chh_index);
                            // Length() - 1 drops the trailing "/" that ends the location string.
                            String Long = Loc.substring(chh_index, Loc.length() - 1);
                            txtloc.setText("Lat:" + Lat + " Long:" + Long);
                            txtloc.bringToFront();
                        }
                        //frame rate
                        if (frameRate != -1) {
                            TextView txtframerate = itemView.findViewById(R.id.txtframerate);
                            txtframerate.setText("Frame Rate:" + frameRate + " FPS");
                        }
                        // The panel becomes visible only after every field above is filled. A
                        // failure earlier on leaves it hidden, so the next tap tries the load
                        // again.
                        LinearLayout l = itemView.findViewById(R.id.layouttext);
                        l.setVisibility(View.VISIBLE);
                        l.bringToFront();
                    } catch (Exception e) {
                        Log.d(TAG, "File import error" + e.toString());
                        ToastMe("Could not read the video details");
                    } finally {
                        try {
                            retriever.release();
                        } catch (IOException e) {
                            Log.e(TAG, e.toString());
                        }
                    }
                } else {
                    // The panel is only hidden, so its filled text stays in place, but the next
                    // tap still reads the details again because the panel is no longer visible.
                    LinearLayout l = itemView.findViewById(R.id.layouttext);
                    l.setVisibility(View.INVISIBLE);
                }
            }
        });


        trim.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d(TAG, "Trim");
                try {
                    // TrimmerActivity gets the full source, the short file name and an output
                    // location. The source is a content uri string on Android 10 and up, and a
                    // file path below that.
                    Intent intent = new Intent(mContext, TrimmerActivity.class);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        Uri uri = mFiles.get(position).uri;
                        String ShotName = mFiles.get(position).FileName;
                        intent.putExtra("EXTRA_VIDEO_PATH", uri.toString());
                        intent.putExtra("EXTRA_VIDEO_PATH_SHORT", ShotName);
                        intent.putExtra("EXTRA_OUTPUT_VIDEO_PATH", "/storage/7E57-F023FVR");
                    } else {
                        String FullFileName = mFiles.get(position).AbsolutePath;
                        String ShotName = mFiles.get(position).FileName;
                        Log.d(TAG, "Full FileName:" + FullFileName);
                        intent.putExtra("EXTRA_VIDEO_PATH", FullFileName);
                        intent.putExtra("EXTRA_VIDEO_PATH_SHORT", ShotName);
                        intent.putExtra("EXTRA_OUTPUT_VIDEO_PATH", "/storage/7E57-F023/kvr");
                    }
                    ((Activity) mContext).startActivityForResult(intent, REQ_FOR_TRIMMING);
                } catch (Exception e) {
                    Log.d(TAG, e.toString());
                }
            }
        });

        // Without OpenGL ES 2 support, the edit button is disabled and gets no listener at all.
        if (supportsEs2) {
            edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "Edit");
                    // The editor always receives the file path as EXTRA_VIDEO_PATH, along with the
                    // list index as POSITION, so the result can be tied back to a page.
                    try {
                        String FullFileName = mFiles.get(position).AbsolutePath;
                        String ShotName = mFiles.get(position).FileName;
                        Intent intent = new Intent(mContext, VideoEditorActivity.class);
                        Log.d(TAG, "Full FileName:" + FullFileName);
                        intent.putExtra("EXTRA_VIDEO_PATH", FullFileName);
                        intent.putExtra("EXTRA_VIDEO_PATH_SHORT", ShotName);
                        // The editor's preview loads this content Uri from Android 10 on.
                        if (mFiles.get(position).uri != null)
                            intent.putExtra("EXTRA_VIDEO_PATH_STREAM", mFiles.get(position).uri.toString());
                        intent.putExtra("POSITION", position);
                        intent.putExtra("EXTRA_OUTPUT_VIDEO_PATH", "/storage/7E57-F023FVR");

                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        // The location is read from the file path here, not from the content uri.
                        retriever.setDataSource(mContext, Uri.fromFile(new File(FullFileName)));

                        try {

                            String Loc = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION);
                            // Parsed the same way as in the details panel. LOCATION becomes "Lat:…
                            // Long:…", or an empty string when there is no metadata. If extraction
                            // throws, no LOCATION extra is put at all, and the editor still opens.
                            if ((Loc != null) && (!Loc.equals(""))) {
                                int chh_index = Math.max(Loc.lastIndexOf('-'), Loc.lastIndexOf('+')); // sign of the longitude
                                String Lat = Loc.substring(0, chh_index);
                                String Long = Loc.substring(chh_index, Loc.length() - 1);
                                intent.putExtra("LOCATION", "Lat:" + Lat + " Long:" + Long);
                            } else {
                                intent.putExtra("LOCATION", "");
                            }
                        } catch (Exception e) {
                            Log.e(TAG, e.toString());
                        }
                        // Released before the editor starts. An exception from setDataSource or
                        // release skips the launch, and it is only logged.
                        retriever.release();

                        ((Activity) mContext).startActivityForResult(intent, REQ_FOR_EDITING);
                    } catch (Exception e) {
                        Log.d(TAG, e.toString());
                    }
                }
            });
        } else {
            edit.setEnabled(false);
        }

        delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d(TAG, "delete");
                try {

                    String fullpath = mFiles.get(position).AbsolutePath;
                    String ShortName = mFiles.get(position).FileName;
                    // Only opens the confirmation dialog. No file is touched until Confirm is
                    // pressed. The dialog uses the button's own context for its theme.
                    AskBeforeDeletion(v.getContext(), fullpath, ShortName, position).show();
                } catch (Exception e) {
                    Log.d(TAG, e.toString());
                }
            }

        });

        // Builds an ACTION_SEND for a video/mp4 stream with a read grant on the uri. When no app
        // can take it, nothing happens and no message is shown.
        share.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d(TAG, "share");
                try {
                    Log.d(TAG, "Sharing");
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.putExtra(Intent.EXTRA_STREAM, mFiles.get(position).uri);
                        intent.setDataAndType(mFiles.get(position).uri, "video/mp4");
                    } else {

                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        File vid = new File(mFiles.get(position).AbsolutePath);
                        // Before Android 10, a plain file path cannot be handed to another app, so
                        // the file is wrapped in a content uri from this FileProvider authority.
                        Uri uri = FileProvider.getUriForFile(mContext, "com.selvitro.filtercamera.provider", vid);
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                        intent.setDataAndType(uri, "video/mp4");
                    }
                    // Checking resolveActivity first avoids the ActivityNotFoundException that
                    // startActivity would throw when no app matches.
                    if (intent.resolveActivity(mContext.getPackageManager()) != null) {
                        mContext.startActivity(intent);
                    }
                } catch (Exception e) {
                    Log.d(TAG, e.toString());
                }
            }
        });

        imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d(TAG, "OnClickPressed");

                Log.d(TAG, "GSpaceGalleryAdapter::RegisterSquareItems::SetOnItemClick   pos: " + String.valueOf(position));

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    intent.setDataAndType(mFiles.get(position).uri, "video/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    mContext.grantUriPermission("com.selvitro.filtercamera.provider", mFiles.get(position).uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    File vid = new File(mFiles.get(position).AbsolutePath);
                    Uri uri = FileProvider.getUriForFile(mContext, "com.selvitro.filtercamera.provider", vid);

                    intent.setDataAndType(uri, "video/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    mContext.grantUriPermission("com.selvitro.filtercamera.provider", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

                }
                // Unlike share, a missing handler is reported to the user here.
                if (intent.resolveActivity(mContext.getPackageManager()) != null) {
                    mContext.startActivity(intent);
                } else
                    ToastMe("No default application for video playing");
            }


        });
        return itemView;
    }

    /**
     * Counterpart to addView in instantiateItem. The page view is dropped, and its listeners go
     * with it.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * Builds, but does not show, the confirmation dialog for one file. Confirm deletes the file,
     * then reports the new page through onPositionChanged(…, true). Neither path removes the entry
     * from mFiles, so that callback is the only signal that the list needs refreshing.
     */
    private AlertDialog AskBeforeDeletion(Context context, String fullpath, String ShortName, int pos) {
        return new AlertDialog.Builder(context, R.style.dialogTheme)
                .setTitle("Confirm deletion")
                .setMessage("Are you sure that you want to delete file name " + ShortName)
                .setIcon(R.drawable.ic_delete)
                .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            Log.d(TAG, "Delete: " + fullpath);
                            // Resetting to the deleted page keeps the reported position from
                            // depending on which neighbour page was built last.
                            mPosition = pos;
                            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                            // With "checkBoxSaveOnExternal" on, the file lives in a document tree
                            // the user picked. It is found by its short name, because a
                            // java.io.File path does not apply there.
                            if (settings.getBoolean("checkBoxSaveOnExternal", false)) {
                                SettingsUtils settingsUtils = new SettingsUtils(context);
                                Uri uri = settingsUtils.GetDir();
                                DocumentFile pickedDir = DocumentFile.fromTreeUri(context, uri);
                                // findFile returns null when no child has that name. The call on
                                // the next line then throws, the outer catch shows
                                // error_deletion_file, and the dialog still closes.
                                DocumentFile targetDocument = pickedDir.findFile(ShortName);
                                if (targetDocument.isFile()) {
                                    boolean delstatus = targetDocument.delete();
                                    if (delstatus) {
                                        Log.d(TAG, "Delete success " + String.valueOf(delstatus));
                                        // In this branch, any page after the first steps back by
                                        // one. Deleting page 3 reports 2, and deleting page 0
                                        // reports 0.
                                        if (mPosition > 0) // protect against -1 delete
                                            mPosition--;
                                        if (onClickListener != null) {
                                            onClickListener.onPositionChanged(mPosition, true);
                                        }
                                    } else {
                                        ToastMe(context.getResources().getString(R.string.gallery_adapter_deletion_failed));
                                    }
                                } else {
                                    ToastMe(context.getResources().getString(R.string.gallery_adapter_deletion_failed));
                                }
                            } else {
                                // The other branch deletes straight through the file system, using
                                // the path stored in the list.
                                String fullFileName = (mFiles.get(pos)).AbsolutePath;
                                File fdelete = new File(fullFileName);
                                boolean deleted = fdelete.delete();
                                Log.d(TAG, fullFileName + " deleted status " + deleted);
                                if (deleted) {
                                    ToastMe("BVR Ultimate - " + fullFileName + " deleted");
                                    // mFiles still has its pre-deletion size at this point, because
                                    // nothing here removes the entry: the last page steps back.
                                    if ((mPosition == mFiles.size() - 1) && (mPosition > 0)) // protect against -1 delete
                                        mPosition--;
                                    if (onClickListener != null) {
                                        onClickListener.onPositionChanged(mPosition, true);
                                    }
                                } else {
                                    ToastMe(context.getResources().getString(R.string.gallery_adapter_deletion_failed));
                                }
                            }
                        } catch (Exception e) {
                            ToastMe(context.getResources().getString(R.string.error_deletion_file));
                            Log.d(TAG, e.toString());
                        }
                        // Runs on every outcome, success, failure or exception, so the dialog
                        // always closes after Confirm.
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    // Cancel deletes nothing and sends no position change. It only tells the user.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ToastMe(context.getResources().getString(R.string.deletion_canceled));
                        dialog.dismiss();
                    }
                })
                .create();
    }

    /**
     * Routes every user message through the listener's SendToast. With no listener the message is
     * dropped, and an exception inside the listener is only logged, so no button handler fails
     * because of a message.
     */
    private void ToastMe(String message) {
        try {
            if (onClickListener == null)
                return;
            Log.d(TAG, "Toasted from the galleryadapter");
            onClickListener.SendToast(message);
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
    }

    /**
     * Callbacks to the host screen. SendToast is the only way this adapter shows anything to the
     * user. onPositionChanged gets isOnDelete false when a page is built and true after a
     * confirmed deletion, carrying the page to show next.
     */
    public interface OnClickListener {
        void onItemDeleted();

        void onItemTrimmed();

        void SendToast(String msg);

        void onPositionChanged(int position, boolean isOnDelete);
    }
}
