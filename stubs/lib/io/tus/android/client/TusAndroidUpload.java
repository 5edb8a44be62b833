/*
 * Stand-in for the tus Android client's upload of a content Uri (that library is not served by
 * the package registry here): a TusUpload whose size, file name and data come from the
 * ContentResolver.
 */
package io.tus.android.client;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import io.tus.java.client.TusUpload;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class TusAndroidUpload extends TusUpload {

    /**
     * The name and size come from the Uri's openable columns. Without them, as for a file Uri,
     * the name is the last path segment and the size that of the opened file. The metadata holds
     * the name under "filename".
     */
    public TusAndroidUpload(Uri uri, Context context) throws FileNotFoundException {
        ContentResolver resolver = context.getContentResolver();
        String name = null;
        long size = -1;
        Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    if (!cursor.isNull(0)) {
                        name = cursor.getString(0);
                    }
                    if (!cursor.isNull(1)) {
                        size = cursor.getLong(1);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        if (name == null) {
            name = uri.getLastPathSegment();
        }
        if (size < 0) {
            ParcelFileDescriptor descriptor = resolver.openFileDescriptor(uri, "r");
            size = descriptor.getStatSize();
            try {
                descriptor.close();
            } catch (IOException ignored) {
            }
        }

        setSize(size);
        setInputStream(resolver.openInputStream(uri));
        Map<String, String> metadata = new HashMap<>();
        metadata.put("filename", name);
        setMetadata(metadata);
    }
}
