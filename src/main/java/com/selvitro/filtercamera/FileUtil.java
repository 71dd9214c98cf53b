/*
 * Finds video and image files for the gallery and manages the ".nomedia" marker that keeps media
 * scanners out of a folder. Video lookups on Android Q and later query MediaStore; directory
 * lookups list files through listFilesAsArray and listFiles with one extension filter per suffix.
 * Each match becomes a SquareViewItem with path, name, formatted date and a size in "MB", and the
 * list is then sorted. Other helpers turn a file or Storage Access Framework tree URI into a
 * file-system path, finding a removable volume's root by matching its id against the app-specific
 * external directories. The class keeps no mutable state besides the log tag.
 */
package com.selvitro.filtercamera;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

public class FileUtil {

    /**
     * These are document-id prefixes read by getDirectoryPathFromUri: a "raw" id carries an
     * absolute path, and "primary" maps to shared external storage.
     */
    private static final String RAW_TYPE = "raw";
    private static final String PRIMARY_TYPE = "primary";

    private static String TAG = "filtercameraTAG";
    private static final String PATH_TREE = "tree";


    /**
     * Reads every row of the external images table, ordered by _ID, and returns the DATA path of
     * each in that order. A query that returns no cursor gives an empty list.
     */
    public static List<String> findMediaFiles(Context context) {

        List<String> imagePaths = new ArrayList<>();

        String[] columns = {MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID};
        String orderBy = MediaStore.Images.Media._ID;
        Cursor imagecursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                columns, null, null, orderBy);
        if (imagecursor != null) {
            int count = imagecursor.getCount();
            // Steps by absolute position rather than moveToNext; the DATA column index is looked
            // up again for each row but stays the same.
            for (int i = 0; i < count; i++) {
                imagecursor.moveToPosition(i);
                int image_column_index = imagecursor.getColumnIndex(MediaStore.Images.Media.DATA);
                imagePaths.add(imagecursor.getString(image_column_index));
            }
            imagecursor.close();
        }
        return imagePaths;
    }

    /**
     * From Android Q on, FilePath and the extensions are ignored. MediaStore videos are kept only
     * when their DATA path contains "FVR". A row that throws is logged and skipped.
     * Below Q, only the top level of FilePath is listed. Both branches drop zero-length files and
     * sort the result.
     */
    public static ArrayList<SquareViewItem> findVideoFilesInDirectory(String FilePath, String[] fileExtensionAr, Context context) {
        // A new SimpleDateFormat is made on each call and gives hour:minute followed by
        // day/month/year.
        DateFormat DF = new SimpleDateFormat("HH:mm dd/MM/yyyy");
        ArrayList<SquareViewItem> fileList = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ArrayList<SquareViewItem> fileList2 = new ArrayList<>();

            final String[] projection = new String[]{
                    MediaStore.Images.ImageColumns.DATA,
                    MediaStore.Video.Media.DISPLAY_NAME,
                    MediaStore.Video.Media.SIZE,
                    MediaStore.Images.ImageColumns._ID,
                    MediaStore.MediaColumns.RELATIVE_PATH,
                    MediaStore.Video.Media.DATE_ADDED
            };

            final Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    null,
                    null,
                    null
            );

            // An empty result makes moveToFirst false, so the loop is skipped and an empty sorted
            // list is returned.
            if (cursor != null && cursor.moveToFirst()) {
                // These indices are resolved once before the loop. Every column asked for here is
                // in the projection, so getColumnIndexOrThrow finds each one.
                int addedColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED);
                int titleColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME);
                int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID);
                int sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE);

                do {
                    try {
                        long thisId = cursor.getLong(idColumn);
                        // A null DATA value throws at contains(), and through the catch that row is
                        // skipped.
                        String thispath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
                        // Only recordings made by this app
                        if (thispath.contains("FVR")) {
                            File thisFile = new File(thispath);
                            SquareViewItem item = new SquareViewItem();
                            item.AbsolutePath = thispath;
                            // This first sets the raw SIZE byte count. The "MB" string below
                            // replaces it only when the file on disk has a positive length.
                            // File.length returns 0 for a missing path, so rows whose file is
                            // absent are dropped as well.
                            item.File_size = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
                            item.uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, thisId);
                            item.FileName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME));
                            long seconds = cursor.getLong(addedColumn);
                            // DATE_ADDED is in seconds, so it is converted to milliseconds first;
                            // for example 1,000 seconds becomes 1,000,000 ms. LastModDate
                            // therefore shows when the row was added, while setDateTime gets the
                            // file's own modification time, and the two can differ.
                            item.LastModDate = DF.format(new Date(TimeUnit.SECONDS.toMillis(seconds)));
                            item.setDateTime(new Date(thisFile.lastModified()));
                            if (thisFile.length() > 0){
                                // Integer division by 1,024,000: 5,120,000 bytes gives "5 MB", and
                                // any file under 1,024,000 bytes shows "0 MB".
                                item.File_size=String.valueOf(thisFile.length() / 1024000) + " MB";
                                fileList2.add(item);
                            }
                        }

                    } catch (Exception e) {
                        Log.e(TAG, "FileUtils:" + e.toString());
                    }
                } while (cursor.moveToNext());
            }

            if (cursor != null) {
                cursor.close();
            }
            // Sorts by SquareViewItem's natural ordering.
            Collections.sort(fileList2);
            return fileList2;
        }
        // Builds one filter per extension, each accepting names that end in "." plus ext. The
        // check is case-sensitive, so "mp4" accepts "a.mp4" but not "a.MP4".
        FilenameFilter[] filter = new FilenameFilter[fileExtensionAr.length];
        int i = 0;
        for (final String ext : fileExtensionAr) {
            filter[i] = new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.endsWith("." + ext);
                }
            };
            i++;
        }
        // A depth of 0 lists only the direct entries of FilePath. A directory is included only if
        // its own name matches a filter.
        File[] files = listFilesAsArray(new File(FilePath), filter, 0);
        // An entry accepted by two filters appears twice, because listFiles adds it once per
        // accepting filter; extensions {"mp4","mp4"} would list every .mp4 twice.
        for (File file : files) {
            try {
                SquareViewItem item = new SquareViewItem();
                item.AbsolutePath = file.getAbsolutePath();
                item.FileName = file.getName();
                item.LastModDate = DF.format(new Date(file.lastModified()));
                item.setDateTime(new Date(file.lastModified()));

                if (file.length() > 0){
                    item.File_size=String.valueOf(file.length() / 1024000) + " MB";
                    fileList.add(item);
                }

            } catch (Exception e) {
                Log.d(TAG, "File import error" + e.toString());
                //This file has some error and cannot be read
            }
        }
        Collections.sort(fileList);
        return fileList;
    }


    /**
     * Works like the directory branch of findVideoFilesInDirectory on every Android version,
     * except that zero-length files are kept and show "0 MB".
     */
    public static ArrayList<SquareViewItem> findImageFilesInDirectory(String FilePath, String[] fileExtensionAr, Context context) {
        DateFormat DF = new SimpleDateFormat("HH:mm dd/MM/yyyy");
        ArrayList<SquareViewItem> fileList = new ArrayList<>();

        FilenameFilter[] filter = new FilenameFilter[fileExtensionAr.length];
        int i = 0;
        for (final String ext : fileExtensionAr) {

            filter[i] = new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.endsWith("." + ext);
                }
            };
            i++;
        }
        File[] files = listFilesAsArray(new File(FilePath), filter, 0);
        for (File file : files) {
            try {
                SquareViewItem item = new SquareViewItem();
                item.AbsolutePath = file.getAbsolutePath();
                item.FileName = file.getName();
                item.LastModDate = DF.format(new Date(file.lastModified()));
                item.setDateTime(new Date(file.lastModified()));

                item.File_size=String.valueOf(file.length() / 1024000) + " MB";
                fileList.add(item);
            } catch (Exception e) {
                Log.d(TAG, "File import error" + e.toString());
                //This file has some error and cannot be read
            }
        }
        Collections.sort(fileList);
        return fileList;
    }

    /**
     * Copies the collection from listFiles into an array sized exactly to it.
     */
    private static File[] listFilesAsArray(File directory, FilenameFilter[] filter, int recurse) {
        Collection<File> files = listFiles(directory, filter, recurse);

        File[] arr = new File[files.size()];
        return files.toArray(arr);
    }

    /**
     * recurse sets the depth. At 0 there is no descent; at a positive n it goes n levels into
     * subdirectories. At any negative value it recurses into every entry, because decrementing
     * keeps it negative. A non-directory entry yields nothing, since its listFiles is null.
     */
    private static Collection<File> listFiles(File directory, FilenameFilter[] filter, int recurse) {
        // List of files / directories
        Vector<File> files = new Vector<>();
        // Get files / directories in the directory
        File[] entries = directory.listFiles();
        // Go over entries
        if (entries != null) {
            // A null from directory.listFiles, for a non-directory or an I/O error, gives an empty
            // collection.
            for (File entry : entries) {
                // If a filter accepts the file / directory, add it to the list
                for (FilenameFilter fileFilter : filter) {
                    if (fileFilter.accept(directory, entry.getName())) {
                        files.add(entry);

                    }
                }
                // If the file is a directory and the recurse flag
                // is set, recurse into the directory
                if (recurse <= -1 || recurse > 0 && entry.isDirectory()) {
                    // The pre-decrement passes recurse minus 1 to the child, and the next line
                    // restores it so each sibling starts at the same depth. With recurse 2, a
                    // child gets 1 and a grandchild 0.
                    files.addAll(listFiles(entry, filter, --recurse));
                    recurse = recurse + 1;
                }
            }
        }
        // Return collection of files
        return files;
    }

    /**
     * Creates or removes ".nomedia" in a Storage Access Framework tree. When hiding, it returns
     * true at once for a null URI or an existing marker. It returns false if createFile returns
     * null or anything throws. A failed write is only logged, so the method still returns true and
     * leaves the marker empty.
     */
    public static boolean SetHiddenOnRemovableSD(Activity mActivity, boolean setHidden, Uri SD_TreeUri) {
        try {
            if (setHidden) {

                DocumentFile tree = SD_TreeUri == null ? null : DocumentFile.fromTreeUri(mActivity.getApplicationContext(), SD_TreeUri);
                if (SD_TreeUri == null || tree.findFile(".nomedia") != null) {
                    return true;
                }

                DocumentFile nomedia = tree.createFile(null, ".nomedia");
                if (nomedia == null) {
                    return false;
                }

                try {
                    OutputStream os = mActivity.getApplicationContext().getContentResolver().openOutputStream(nomedia.getUri());
                    String content = "A long time ago...";
                    os.write(content.getBytes());
                    os.close();
                } catch (IOException e) {
                    Log.d(TAG, "Nomedia", e);
                }
            } else {
                // Deletes the marker only if it is found. The result of delete is only logged, so
                // the method returns true even if deletion fails.
                DocumentFile tree = DocumentFile.fromTreeUri(mActivity.getApplicationContext(), SD_TreeUri);
                DocumentFile nomedia = tree.findFile(".nomedia");
                if (nomedia != null) {
                    boolean deleteVal = nomedia.delete();
                    Log.d(TAG, "NoMedia deleted " + deleteVal);
                }
            }
            return true;
        } catch (Exception e) {
            Log.d(TAG, e.toString());
            return false;
        }
    }

    /**
     * Broadcasts a media-scanner request for the single file URI built from file.
     */
    private static void RescanGallery(Activity mActivity, File file) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(file));
        mActivity.sendBroadcast(intent);
        Log.d(TAG, "gallery rescaned");
    }

    /**
     * Creates or deletes RecordingPath + "/.nomedia" through java.io.File and returns true in
     * every case. Creation and deletion failures show up only in the log.
     */
    public static boolean SetHidden(String RecordingPath, boolean SetHiddenVar, Activity mActivity) {
        File NoMediaFile;
        if (SetHiddenVar) {
            NoMediaFile = new File(RecordingPath + "/.nomedia");
            if (!NoMediaFile.exists()) {
                Log.d(TAG, "file doesn't exist");
                try {
                    NoMediaFile.createNewFile();
                    Log.d(TAG, "created");
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.d(TAG, e.toString());
                }
            } else
                Log.d(TAG, "file exist already, setHidden=" + SetHiddenVar);
        } else {
            NoMediaFile = new File(RecordingPath + "/.nomedia");
            if (NoMediaFile.exists()) {
                Log.d(TAG, "file exist - deleting");
                try {
                    NoMediaFile.delete();
                    Log.d(TAG, "file deleted");
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d(TAG, e.toString());
                }
            } else
                Log.d(TAG, "file exist already, setHidden=" + SetHiddenVar);
        }

        // The scan request goes out for the marker path whether it now exists or not, so the
        // scanner is told after hiding and after unhiding alike.
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        NoMediaFile = new File(RecordingPath + "/.nomedia");
        Uri NoMediaURI = Uri.fromFile(NoMediaFile);
        intent.setData(NoMediaURI);
        mActivity.sendBroadcast(intent);
        Log.d(TAG, "gallery rescaned");
        return true;
    }


    /**
     * A "file" URI returns its path unchanged. Otherwise the tree document id is split at ':'. For
     * example, "primary:DCIM/Camera" becomes the external storage directory plus "/DCIM/Camera",
     * and "ABCD-1234:Movies" becomes the removable root plus "/Movies". A null document id returns
     * null.
     */
    public static String getDirectoryPathFromUri(Context mContext, Uri treeUri) {
        final String docId;
        String type;
        String relativePath;
        if ("file".equals(treeUri.getScheme())) {
            // file scheme
            return treeUri.getPath();
        }

        docId = DocumentsContract.getTreeDocumentId(treeUri);
        if (docId != null) {
            String[] split = docId.split(":");
            type = split[0];
            // With more than one ':', split gives more than two parts, so relativePath stays empty
            // and a primary id resolves to the storage root.
            relativePath = split.length == 2 ? split[1] : "";
            if (RAW_TYPE.equalsIgnoreCase(type)) {
                // raw
                return docId.substring(docId.indexOf(File.separator));
            } else if (PRIMARY_TYPE.equalsIgnoreCase(type)) {
                // primary path
                return Environment.getExternalStorageDirectory() + File.separator + relativePath;
            } else {
                // removable storage
                StringBuilder pathBuilder = new StringBuilder();
                if (split.length == 1) {
                    pathBuilder.append(getRemovableStorageRootPath(mContext, split[0]));
                } else {
                    pathBuilder.append(getRemovableStorageRootPath(mContext, split[0]));
                    pathBuilder.append(File.separator);
                    pathBuilder.append(split[1]);
                }
                return pathBuilder.toString();
            }
        }
        return null;
    }

    /**
     * Takes the first app-specific external files directory whose path contains id and rebuilds
     * that path up to and including the id segment. For
     * "/storage/ABCD-1234/Android/data/pkg/files", the leading empty segment adds "/", giving
     * "/storage/ABCD-1234". If no directory matches, it returns an empty string.
     */
    private static String getRemovableStorageRootPath(Context mContext, String id) {
        StringBuilder pathBuilder = new StringBuilder();
        File[] files = ContextCompat.getExternalFilesDirs(mContext, null);
        for (File f : files) {
            if (f.getPath().contains(id)) {
                String[] split = f.getPath().split(File.separator);
                for (String str : split) {
                    if (str.equals(id)) {
                        pathBuilder.append(id);
                        break;
                    } else {
                        pathBuilder.append(str);
                        pathBuilder.append(File.separator);
                    }
                }
                break;
            }
        }
        return pathBuilder.toString();
    }

    /**
     * Falls back to the URI's own path when the query returns no cursor. Otherwise it reads DATA
     * from the first row, and returns null when there is no row, as for a deleted item.
     */
    public String getRealPathFromURI(Uri contentUri, Context context) {
        String path = null;
        Cursor cursor = context.getContentResolver().query(contentUri, null, null, null, null);
        if (cursor == null) {
            path = contentUri.getPath();
        } else {
            if (cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                path = cursor.getString(index);
            }
            cursor.close();
        }

        return path;
    }


}
