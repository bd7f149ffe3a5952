/*
 * The "<package>.updates" content provider: hands the system installer the APK files that this
 * app keeps in its cache (the verified update, the bundled VOD helper and the bundled player),
 * read-only, to callers that were granted the URI.
 */
package com.garrovo.v3;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }

    static String fileName(String segment) {
        if ("update.apk".equals(segment)) return "verified-update.apk";
        if ("helper.apk".equals(segment)) return "vod-helper.apk";
        if ("player.apk".equals(segment)) return PlayerInstaller.ASSET;
        return null;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String name = fileName(uri.getLastPathSegment());
        if (name == null || !"r".equals(mode)) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), name), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) {
        return fileName(uri.getLastPathSegment()) == null ? null : "application/vnd.android.package-archive";
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
