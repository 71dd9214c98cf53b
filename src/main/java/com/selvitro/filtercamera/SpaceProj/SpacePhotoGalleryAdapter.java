/*
 * Pages a list of photo entries in a ViewPager, each page showing the image loaded by Glide with
 * share, info and delete buttons that act on the entry at that page's index. Share sends the file
 * through a FileProvider content URI, and info toggles a panel with name, date and size. Delete
 * asks for confirmation before removing the file, either from the folder chosen in settings
 * through its document tree or straight from the file system, depending on the
 * checkBoxSaveOnExternal preference at the moment of deletion. A successful deletion is reported
 * to the listener with onPositionChanged(page, true) so the owner can rescan and rebuild, and
 * messages go out through the listener's SendToast and are dropped when no listener is set.
 */
package com.selvitro.filtercamera.SpaceProj;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.viewpager.widget.PagerAdapter;

import com.selvitro.filtercamera.Animations.RoundedCornersTransformation;
import com.selvitro.filtercamera.R;
import com.selvitro.filtercamera.SquareViewItem;
import com.selvitro.filtercamera.utils.SettingsUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.util.List;

public class SpacePhotoGalleryAdapter extends PagerAdapter {

    /**
     * Held as passed. A deletion never removes its entry from this list, so the pages keep showing
     * it until the listener's owner builds a new adapter.
     */
    List<SquareViewItem> mFiles;
    Context mContext;
    LayoutInflater mLayoutInflater;
    int mPosition;

    private static final String TAG = "filtercameraTAG";

    /**
     * Class Constructor
     *
     * @param context
     * @param files
     * @param position
     */
    SpacePhotoGalleryAdapter(Context context, List<SquareViewItem> files, int position) {
        this.mFiles = files;
        this.mContext = context;
        // After a successful deletion mPosition is the deleted page less one, never below 0. It is
        // reported to the activity as the page to reload at.
        this.mPosition = position;
        // The inflater is looked up once here and reused for every page.
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    // -------------------------------------------------------------------------------------------------
    // in order to send events to the main activity from here
    private OnClickListener onClickListener = null;

    // -------------------------------------------------------------------------------------------------
    public void setOnClickListener(OnClickListener onClickListener) {
        // Should be set before the user can press delete; with no listener, deletions still happen
        // but no reload is requested and no toast appears.
        this.onClickListener = onClickListener;
    }

    // -------------------------------------------------------------------------------------------------
    @Override
    public int getCount() {
        // One page per entry, so mFiles must not be null.
        return mFiles.size();
    }

    // -------------------------------------------------------------------------------------------------
    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The key is the page root returned by instantiateItem, matched by identity.
        return view == ((ConstraintLayout) object);
    }

    /**
     * Static, so changes reach every later page of every instance; sCorner and sMargin feed the
     * rounded corners transformation.
     */
    public static int sMargin = 2;
    public static String sColor = "#7D9067";
    public static int sBorder = 10;
    public static int sCorner = 15;

    /**
     * Image Adapter
     *
     * @param container
     * @param position
     * @return
     */
    @SuppressWarnings("NewApi")
    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // get view
        View itemView = mLayoutInflater.inflate(R.layout.pager_item, container, false);
        // get controls
        ImageView imageView = itemView.findViewById(R.id.imageView);
        // Each page has its own buttons, and their listeners capture this page's position, so they
        // always act on the entry of mFiles at that index.
        ImageView imgShare = itemView.findViewById(R.id.pagervideo_menu_share);
        ImageView imgDetails = itemView.findViewById(R.id.pagervideo_menu_info);
        ImageView imgDelete = itemView.findViewById(R.id.pagervideo_menu_delete);

        // load glide itself
        RequestOptions requestOptions = new RequestOptions();
        requestOptions.diskCacheStrategy(DiskCacheStrategy.ALL);

        requestOptions.placeholder(R.color.colorPrimary);       // while loading , show color where the picture is
        requestOptions.dontAnimate();
        Transformation transformation = new RoundedCornersTransformation(mContext, sCorner, sMargin);
        // Only the rounded corners transformation is applied here, with no circle crop.
        requestOptions.transform(transformation);
        requestOptions.format(DecodeFormat.PREFER_ARGB_8888);
        // Glide loads the entry's absolute path, and if that fails the launcher icon is shown
        // instead.
        RequestBuilder<Drawable> builder = Glide.with(mContext)
                .load(mFiles.get(position).AbsolutePath)
                .apply(requestOptions)
                .error(R.mipmap.ic_launcher);
        // This load uses the AUTOMATIC disk cache strategy instead of the options' ALL.
        builder =
                builder
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
        // The load finishes asynchronously, and the primary color placeholder fills the view until
        // then.
        builder.into(imageView);


        // Added before returning, since the returned view is the key the pager uses to find this
        // page.
        container.addView(itemView);

        // ---------------------- set onclick listeners  --------------------
        imgDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        imgDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "delete");
                // delete the file from the folder
                try
                {
                    // Path and name are read when delete is pressed. The path only goes into the
                    // dialog's log line, while the name appears in the prompt and is used to find
                    // the file in the chosen folder.
                    String SinglePhotoPath = mFiles.get(position).AbsolutePath;
                    String filename = mFiles.get(position).FileName;

                    // delete from storage - includes message if deletion was success / failed.
                    AlertDialog alertDialog = AskBeforeDeletion(mContext, SinglePhotoPath, filename, position);
                    // Nothing is deleted yet; the file is removed only when the user confirms.
                    alertDialog.show();

                }
                catch (Exception ex)
                {
                    Log.d(TAG,ex.toString());
                }
            }
        });
        imgShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "share");

                try {
                    Log.d(TAG, "Sharing");
                    Intent Shareit = new Intent();
                    Shareit.setAction(Intent.ACTION_SEND);

                    // Lets the receiving app read the content URI without needing storage access
                    // of its own.
                    Shareit.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    String SinglePhotoPath = mFiles.get(position).AbsolutePath;

                    File FilePhoto = new File(SinglePhotoPath);
                    // The authority has to match a FileProvider declared in the app manifest, and
                    // getUriForFile throws for a file outside its configured paths, which the
                    // catch below only logs.
                    Uri PhotoURI =
                            FileProvider.getUriForFile(
                                    mContext,
                                    "com.selvitro.filtercamera.provider",
                                    FilePhoto);
                    Shareit.putExtra(Intent.EXTRA_STREAM, PhotoURI);


                    // The data URI and JPEG type are set besides EXTRA_STREAM; resolveActivity
                    // below returns null when no app handles this, and then nothing is started.
                    Shareit.setDataAndType(PhotoURI, "image/jpeg");

                    // check if there is an app for it and only then call it
                    if (Shareit.resolveActivity(mContext.getPackageManager()) != null) {
                        mContext.startActivity(Shareit);
                    }
                } catch (Exception ex) {
                    Log.d(TAG, ex.toString());
                }
            }
        });
        // This replaces the empty listener set earlier, since a view keeps only one click
        // listener.
        imgDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // toggle showing the file name, date and size on this page
                if (itemView.findViewById(R.id.layouttext).getVisibility() != View.VISIBLE) {
                    // Any state other than VISIBLE, whether INVISIBLE or GONE, counts as hidden,
                    // so the first tap fills in the texts and shows the panel.
                    try {
                        SquareViewItem item = mFiles.get(position);

                        // --------------------------------------------------------
                        TextView txtName = itemView.findViewById(R.id.txtname);

                        // Each text is a string resource label followed by the entry's field as
                        // stored, for example the title label, a space and the file name.
                        String tmp = mContext.getString(R.string.space_details_title) + " " + item.FileName;
                        txtName.setText(tmp);
                        txtName.setVisibility(View.VISIBLE);
                        tmp = mContext.getString(R.string.space_details_date) + " " + item.LastModDate;
                        ((TextView) itemView.findViewById(R.id.txtdate)).setText(tmp);
                        tmp = mContext.getString(R.string.space_details_size) + " " + item.File_size;
                        ((TextView) itemView.findViewById(R.id.txtsize)).setText(tmp);

                        // --------------------------------------------------------
                        LinearLayout layout = itemView.findViewById(R.id.layouttext);
                        layout.setVisibility(View.VISIBLE);
                        // Brought to the front so the panel draws over the image.
                        layout.bringToFront();
                        // --------------------------------------------------------
                    } catch (Exception e) {
                        Log.d(TAG,"File import error" + e.toString());
                    }
                } // if text ishide
                else { // text isnt hide
                    LinearLayout layout = itemView.findViewById(R.id.layouttext);
                    // INVISIBLE hides the panel but keeps its space in the layout.
                    layout.setVisibility(View.INVISIBLE);
                }


            }
        });

        return itemView;
    } // instantiateItem

    /**
     * Removes the page view from the pager
     *
     * @param container
     * @param position
     * @param object
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }  // destroyItem

    // -------------------------------------------------------------------------------------------------
    // handles after click event of user
    public interface OnClickListener {
        // this can be any number of events to be sent to the activity
        void onPositionChanged(int position,boolean fromdelete);
        /**
         * ToastMe routes every message through this, so the owner decides how it is shown.
         */
        void SendToast(String message);
        void onItemDeleted();
    }

    // -------------------------------------------------------------------------------------------------
    // show user dialog in order to ask for permission to delete a file
    private AlertDialog AskBeforeDeletion(final Context mContext, String deletepath,String filename, final int position) {
        // The dialog is created but not shown, so the caller shows it. The mContext parameter here
        // shadows the field of the same name.
        AlertDialog deletionDialog =
                new AlertDialog.Builder(mContext,R.style.dialogTheme)
                        .setTitle("Confirm deletion")
                        .setMessage( mContext.getString(R.string.deletion_are_you_sure) + filename)
                        .setIcon(R.drawable.ic_baseline_delete_24)
                        .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                try
                                {
                                    Log.d(TAG, "Delete: " + deletepath);
                                    // The page reported after a deletion is derived from the deleted one.
                                    SpacePhotoGalleryAdapter.this.mPosition = position;
                                    // The preference is read when the user confirms, not when the
                                    // page was built, so a reset made by the activity meanwhile
                                    // sends this deletion down the internal branch.
                                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                                    boolean IsSaveOnExternal = prefs.getBoolean("checkBoxSaveOnExternal", false);
                                    if (IsSaveOnExternal)
                                    {
                                        SettingsUtils settingsUtils = new SettingsUtils(mContext);
                                        // The chosen folder's URI is read again here, and the file
                                        // is then looked up by its name inside that folder's
                                        // document tree, not by its absolute path.
                                        Uri SavedUri = settingsUtils.GetDir();

                                        // get the chosen directory
                                        DocumentFile DirectoryDoc = DocumentFile.fromTreeUri(mContext,SavedUri);

                                        // find the file inside the chosen directory
                                        DocumentFile targetDocument = DirectoryDoc.findFile(filename);

                                        // Only a plain file is deleted; a directory with that name
                                        // takes the deletion failed branch.
                                        if (targetDocument.isFile()) {
                                            // file found. delete it
                                            boolean wasdeleted = targetDocument.delete(); // was deleted?
                                            // Example: confirming on page 3 sets mPosition to 3,
                                            // the decrement makes it 2, and the listener is asked
                                            // to reload at page 2; on page 0 it stays 0.
                                            if (wasdeleted) {
                                                Log.d(TAG, "Delete success " + String.valueOf(wasdeleted));
                                                // call the activity so it change the mposition and realod it
                                                if (SpacePhotoGalleryAdapter.this.mPosition > 0)
                                                    SpacePhotoGalleryAdapter.this.mPosition--;
                                                if (onClickListener != null) {
                                                    // The listener may rebuild the pager right away,
                                                    // replacing this adapter, before the dialog is
                                                    // dismissed below.
                                                    onClickListener.onPositionChanged(SpacePhotoGalleryAdapter.this.mPosition, true);
                                                }

                                            } else {
                                                // show toast - from activity
                                                ToastMe(mContext.getResources().getString(R.string.gallery_adapter_deletion_failed));
                                            }
                                        } else {
                                            // show toast - from activity
                                            ToastMe(mContext.getResources().getString(R.string.gallery_adapter_deletion_failed));
                                        }


                                    }
                                    else { // stored on internal
                                        // The path is taken from the entry at this page's index.
                                        String SinglePhotoPath = mFiles.get(position).AbsolutePath;

                                        // delete from storage
                                        File DeleteFile = new File(SinglePhotoPath);
                                        // The deleted toast and the reload below run only when
                                        // delete() succeeds.
                                        boolean wasdeleted = DeleteFile.delete();
                                        Log.d(TAG, SinglePhotoPath + " deleted status " + wasdeleted);
                                        if (wasdeleted) {
                                            // show toast
                                            ToastMe("Night Vision - " + SinglePhotoPath + mContext.getString(R.string.file_deleted));


                                            // call the activity so it change the mposition and realod it
                                            if (SpacePhotoGalleryAdapter.this.mPosition > 0)
                                                SpacePhotoGalleryAdapter.this.mPosition--;
                                            if (onClickListener != null) {
                                                onClickListener.onPositionChanged(SpacePhotoGalleryAdapter.this.mPosition,true);
                                            }
                                        } else {
                                            // A false result from delete, for example for a file
                                            // already gone, ends here.
                                            ToastMe(mContext.getResources().getString(R.string.gallery_adapter_deletion_failed));
                                        }

                                    }
                                }
                                catch (Exception ex)
                                {
                                    // Any exception in either branch ends here with the generic
                                    // deletion error toast; mPosition may already hold the
                                    // confirmed page, but no reload is requested.
                                    ToastMe(mContext.getResources().getString(R.string.spacephoto_error_deletion));
                                    Log.d(TAG,ex.toString());
                                }


                                // Dismissed in every outcome, after any reload the listener has
                                // already done.
                                dialog.dismiss();
                            }

                        })
                        .setNegativeButton("cancel", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                // Cancelling shows a message and deletes nothing.
                                ToastMe(mContext.getResources().getString(R.string.deletion_canceled));
                                dialog.dismiss();
                            }
                        })

                        .create();
        return deletionDialog;
    } // AskBeforeDeletion

    // -------------------------------------------------------------------------------------------------
    // show toast message for user and make sure nothing breaks
    private void ToastMe(String message)
    {
        try{
            // Without a listener the message is dropped, since the adapter has no way of its own
            // to show it.
            if (onClickListener == null) return;
            Log.d(TAG,"Toasted from the galleryadapter");
            // Exceptions thrown by the listener are caught and logged, so a failed toast cannot
            // interrupt the deletion flow.
            onClickListener.SendToast(message);

        }
        catch (Exception ex)
        { Log.d(TAG,ex.toString());
        }
    } // ToastMe


} // SpacePhotoGalleryAdapter
