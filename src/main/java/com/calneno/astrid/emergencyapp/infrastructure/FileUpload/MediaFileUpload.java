/*
 * Starts resumable tus uploads of a content Uri and lets a caller cancel the latest one. The
 * constructor builds one TusClient pointed at a fixed creation URL. Each Upload call sets the
 * session header on that shared client, builds the upload metadata and runs a new UploadTask that
 * reports to the given listener. Any exception is shown to the user in an alert dialog rather than
 * thrown.
 */
package com.calneno.astrid.emergencyapp.infrastructure.FileUpload;

import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.tus.android.client.TusAndroidUpload;
import io.tus.java.client.TusClient;
import io.tus.java.client.TusUpload;

import java.io.FileNotFoundException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class MediaFileUpload {
    UploadTask uploadTask;
    private TusClient client;
    private static String TAG = "MediaFileUpload";
    private Context context;

    public MediaFileUpload(Context context) {
        this.context = context;
        context.getSharedPreferences("tus", Context.MODE_PRIVATE);

        client = new TusClient();
        try {
            client.setUploadCreationURL(new URL("https://fileserver.example/fileserver/tus/UPLOAD_KEY_PLACEHOLDER/file"));
        } catch (Exception e) {
            // A bad URL leaves the client without a creation URL, so later uploads fail inside
            // UploadTask instead of here.
            showError(e);
            Log.e(TAG, e.toString());
        }
    }

    public void Upload(Uri fileUri, String uploadHeader, IUploadTaskListener uploadTaskListener,String fileType) throws FileNotFoundException {
        try {
            final Map<String, String> map = new HashMap<>();
            map.put("x-sc-sessionid", uploadHeader);
            // The headers are set on the shared client, so they replace those of any earlier call.
            client.setHeaders(map);

            final TusUpload upload = new TusAndroidUpload(fileUri, context);
            final Map<String, String> metadata = new HashMap<>();
            // Keeps only the filename read from the Uri, then adds the file type and the session
            // id to the metadata.
            metadata.put("filename", upload.getMetadata().get("filename"));
            metadata.put("filetype", fileType);
            metadata.put("x-sc-sessionid", uploadHeader);
            upload.setMetadata(metadata);

            // The field holds only the newest task, so Cancel stops just that one.
            uploadTask = new UploadTask(client, upload);
            uploadTask.listener = uploadTaskListener;
            uploadTask.execute();
        } catch (Exception e) {
            showError(e);
        }
    }

    public void Cancel() {
        try {
            if (uploadTask != null) {
                uploadTask.cancel(true);
                uploadTask = null;
            }
        } catch (Exception e) {
            showError(e);
        }
    }

    private void showError(final Exception e) {
        e.printStackTrace();
        final Context alertContext = context;
        // Posts to the main looper so the dialog is built on the UI thread, whichever thread hit
        // the error.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(alertContext);
                builder.setTitle("Internal error");
                builder.setMessage(e.getMessage());
                AlertDialog alert = builder.create();
                alert.show(); }
        });
    }

}
