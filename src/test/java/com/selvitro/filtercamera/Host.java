/*
 * Shared setup for the tests and Launch. Its first method makes MediaStoreProvider and
 * ExternalStorageDocumentsProvider reachable through the content resolver. writeFile creates dated
 * input files, and waitFor lets background work post to the main looper until a condition holds.
 * withGlEs sets the OpenGL ES version the activity manager reports before an activity is set up.
 */
package com.selvitro.filtercamera;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.pm.ProviderInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.DocumentsProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import host.ExternalStorageDocumentsProvider;
import host.MediaStoreProvider;

/**
 * The host's part, for the tests and Launch: registers the phone's stand-ins of stubs/ with
 * Robolectric and feeds its shadows.
 */
public class Host {

    public static void registerStandIns() {
        ProviderInfo media = new ProviderInfo();
        media.authority = MediaStoreProvider.AUTHORITY;
        // Registered under its own authority, so resolver calls for that authority reach it.
        Robolectric.buildContentProvider(MediaStoreProvider.class).create(media);
        ProviderInfo documents = new ProviderInfo();
        documents.authority = ExternalStorageDocumentsProvider.AUTHORITY;
        // A DocumentsProvider refuses to attach unless it is exported, grants Uri permissions and
        // guards reads and writes with MANAGE_DOCUMENTS, so all four are set before create.
        documents.exported = true;
        documents.grantUriPermissions = true;
        documents.readPermission = documents.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        ExternalStorageDocumentsProvider provider = Robolectric.buildContentProvider(ExternalStorageDocumentsProvider.class).create(documents).get();
        // Registered last under the same authority, so resolver calls for documents go through
        // ResolverSide, which forwards them to the provider built above.
        Robolectric.buildContentProvider(ResolverSide.class).create(documents.authority).get().provider = provider;
    }

    /**
     * Robolectric's resolver hands the older query form straight to a provider, which a
     * DocumentsProvider refuses; a phone's resolver turns it into the Bundle form, as this does.
     */
    public static class ResolverSide extends ContentProvider {
        DocumentsProvider provider;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Only the Uri and projection are passed on; selection and sort order are dropped and
            // the query-args Bundle is null.
            return provider.query(uri, projection, (Bundle) null, null);
        }

        @Override
        public Bundle call(String authority, String method, String arg, Bundle extras) {
            return provider.call(authority, method, arg, extras);
        }

        @Override
        public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
            return provider.openAssetFile(uri, mode);
        }

        @Override
        public String getType(Uri uri) {
            return provider.getType(uri);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Insert, delete and update through this authority all throw.
            throw new UnsupportedOperationException();
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException();
        }
    }

    public static File writeFile(File dir, String name, String content, long lastModified) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Uses the platform default charset; an empty string gives a zero-length file.
            out.write(content.getBytes());
        }
        // The time is in milliseconds since the epoch, so the tests control each file's date and
        // any ordering by it.
        file.setLastModified(lastModified);
        return file;
    }

    /**
     * Lets time pass on the main looper and the clock until the condition holds, for work that
     * other threads post to it, some of it delayed.
     */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of a 10 ms sleep plus 10 ms of looper time, about five seconds of
        // each; a final check then decides the result.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        return condition.getAsBoolean();
    }

    /** The device reports the OpenGL ES version glEsVersion (0x20000 is 2.0) to this activity. */
    public static <T extends Activity> ActivityController<T> withGlEs(ActivityController<T> controller, int glEsVersion) {
        ConfigurationInfo info = new ConfigurationInfo();
        info.reqGlEsVersion = glEsVersion;
        // Takes effect for reads made during setup, which is why it is applied to the controller
        // before setup. SpaceVideoActivity enables OpenGL in its adapter only at 0x20000 or more.
        shadowOf((ActivityManager) controller.get().getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
        return controller;
    }
}
