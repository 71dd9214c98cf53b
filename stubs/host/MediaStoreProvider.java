/*
 * Stand-in for the phone's media index (MediaStore, authority "media"), which Robolectric lacks.
 * It answers over the files in external storage: the image and video listings with the columns
 * that the app asks for, a row by id, insert of a path, and opening a row's file. A row's id is
 * the order in which its path was first seen, so an id keeps its file; files that are gone drop
 * out of the answers.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.MediaColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {

    public static final String AUTHORITY = "media";
    private static final String[] COLUMNS = {MediaColumns._ID, MediaColumns.DATA, MediaColumns.DISPLAY_NAME,
            MediaColumns.SIZE, MediaColumns.RELATIVE_PATH, MediaColumns.DATE_ADDED, MediaColumns.MIME_TYPE};
    private final List<String> mPaths = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    /** content://media/external/{images|video}/media[/id] */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        scan(Environment.getExternalStorageDirectory());
        String kind = uri.getPathSegments().get(1).equals("images") ? "image/" : "video/";
        long single = uri.getPathSegments().size() > 3 ? ContentUris.parseId(uri) : -1;
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        for (int i = 0; i < mPaths.size(); i++) {
            File file = new File(mPaths.get(i));
            if (!file.exists() || !mimeType(file.getName()).startsWith(kind) || (single != -1 && single != i + 1))
                continue;
            String parent = file.getParent();
            cursor.newRow()
                    .add(MediaColumns._ID, i + 1)
                    .add(MediaColumns.DATA, file.getAbsolutePath())
                    .add(MediaColumns.DISPLAY_NAME, file.getName())
                    .add(MediaColumns.SIZE, file.length())
                    .add(MediaColumns.RELATIVE_PATH, parent.startsWith(root) ? parent.substring(Math.min(parent.length(), root.length() + 1)) + "/" : null)
                    .add(MediaColumns.DATE_ADDED, file.lastModified() / 1000)
                    .add(MediaColumns.MIME_TYPE, mimeType(file.getName()));
        }
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        String path = values.getAsString(MediaColumns.DATA);
        if (!mPaths.contains(path))
            mPaths.add(path);
        return ContentUris.withAppendedId(uri, mPaths.indexOf(path) + 1);
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        int index = (int) ContentUris.parseId(uri) - 1;
        if (index < 0 || index >= mPaths.size())
            throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(new File(mPaths.get(index)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    private void scan(File dir) {
        File[] entries = dir.listFiles();
        if (entries == null)
            return;
        for (File entry : entries) {
            if (entry.isDirectory())
                scan(entry);
            else if (!mimeType(entry.getName()).isEmpty() && !mPaths.contains(entry.getAbsolutePath()))
                mPaths.add(entry.getAbsolutePath());
        }
    }

    static String mimeType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "png":
                return "image/png";
            case "mp4":
                return "video/mp4";
            case "3gp":
                return "video/3gpp";
            default:
                return "";
        }
    }
}
