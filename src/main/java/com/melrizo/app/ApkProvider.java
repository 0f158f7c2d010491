package com.melrizo.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves downloaded update APKs from the app's external "updates" directory under a content URI
 * (content://com.melrizo.app.apkprovider/<apk name>).
 */
public class ApkProvider extends ContentProvider {

    public static final String AUTHORITY = "com.melrizo.app.apkprovider";

    /** The content Uri for a downloaded APK. */
    public static Uri uriFor(File apk) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY)
                .appendPath(apk.getName()).build();
    }

    @Override
    public boolean onCreate() { return true; }

    /** Resolve the requested file, refusing any path that isn't a bare file name in our updates dir. */
    private File resolve(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        // getLastPathSegment is already decoded, so an encoded slash or ".." shows up here and is
        // refused before it can reach the File constructor.
        if (name == null || name.contains("/") || name.contains("..")) {
            throw new FileNotFoundException("bad path");
        }
        // The directory is rebuilt on each call from the context, so files are always looked up
        // under the current external files dir.
        File dir = new File(getContext().getExternalFilesDir(null), "updates");
        File f = new File(dir, name);
        if (!f.exists()) throw new FileNotFoundException(name);
        return f;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The requested mode is ignored: every open is read-only, so callers can never write
        // through this provider.
        return ParcelFileDescriptor.open(resolve(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        String n = uri.getLastPathSegment();
        // APKs are matched by name first so the package installer gets its MIME type even where
        // MimeTypeMap has no entry for it.
        if (n != null && n.endsWith(".apk")) return "application/vnd.android.package-archive";
        String ext = MimeTypeMap.getFileExtensionFromUrl(String.valueOf(uri));
        String mime = ext == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        // Names with no known extension fall back to a generic binary type rather than returning
        // null.
        return mime != null ? mime : "application/octet-stream";
    }

    // The provider only serves files; no queries/writes are supported.
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
