/*
 * Serves files from the app's cache directory to other apps through content URIs, taking the file
 * name from the last path segment of each URI. Opening hands back a file descriptor in read-only
 * or read-write mode. Querying returns a one-row cursor with the name and size. Deleting removes
 * the file, and inserting and updating do nothing. Each file operation rejects names that contain
 * a slash or equal "..".
 */
package com.zalrotra.arani;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public class AppFileProvider extends ContentProvider {
    public static final String AUTHORITY = "com.zalrotra.arani.fileprovider";

    @Override
    public boolean onCreate() {
        // No setup is needed, because each call looks up the cache directory from getContext()
        // when it runs.
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Context context = getContext();
        if (context == null) throw new FileNotFoundException("Context is null");
        // getLastPathSegment returns the decoded segment, so an encoded slash arrives here as "/"
        // and the check below catches it.
        String fileName = uri.getLastPathSegment();
        // Only plain file names inside the cache directory are served
        if (fileName == null || fileName.isEmpty() || fileName.contains("/") || "..".equals(fileName)) throw new FileNotFoundException("Invalid URI: " + uri);
        
        File cacheDir = context.getCacheDir();
        // For example, a URI ending in photo.jpg resolves to photo.jpg directly inside the cache
        // directory.
        File file = new File(cacheDir, fileName);
        
        int modeBits = ParcelFileDescriptor.MODE_READ_ONLY;
        // Any mode containing "w" (w, wt, rw, rwt) opens the file read-write and creates it if
        // absent; "w" and the "t" modes also empty it first, "rw" keeps what it holds. Every other
        // mode, including null, opens it read-only.
        if (mode != null && (mode.contains("w") || mode.contains("rw"))) {
            modeBits = ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE;
            if (mode.equals("w") || mode.contains("t")) modeBits |= ParcelFileDescriptor.MODE_TRUNCATE;
        }
        // Opening a missing file read-only throws FileNotFoundException, which the caller sees as
        // a failed open.
        return ParcelFileDescriptor.open(file, modeBits);
    }

    @Override
    public String getType(Uri uri) {
        // Every URI reports the JPEG type, whatever the file holds and whether or not it exists.
        return "image/jpeg";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        Context context = getContext();
        if (context == null) return null;

        String fileName = uri.getLastPathSegment();
        // Returning null instead of throwing tells the caller there is no row for this URI.
        if (fileName == null || fileName.contains("/") || "..".equals(fileName)) return null;

        File file = new File(context.getCacheDir(), fileName);

        // A null projection asks for default columns, so the two OpenableColumns that share and
        // picker clients read are supplied.
        if (projection == null) {
            projection = new String[]{
                    OpenableColumns.DISPLAY_NAME,
                    OpenableColumns.SIZE
            };
        }

        // The capacity is 1 because exactly one row is added.
        MatrixCursor cursor = new MatrixCursor(projection, 1);
        Object[] row = new Object[projection.length];

        for (int i = 0; i < projection.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) {
                row[i] = fileName;
            } else if (OpenableColumns.SIZE.equals(projection[i])) {
                // Requested columns other than name and size stay null. A missing file reports
                // size 0, so the row appears even for names that do not exist.
                row[i] = file.exists() ? file.length() : 0L;
            }
        }

        cursor.addRow(row);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserting through the resolver is not supported, and callers get a null URI.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Context context = getContext();
        if (context == null) return 0;
        String fileName = uri.getLastPathSegment();
        if (fileName == null || fileName.contains("/") || "..".equals(fileName)) return 0;
        File file = new File(context.getCacheDir(), fileName);
        // Reports one row deleted only if File.delete succeeded; a missing file or a failed delete
        // gives 0.
        return file.delete() ? 1 : 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Nothing can be updated, so zero rows are reported.
        return 0;
    }
}
