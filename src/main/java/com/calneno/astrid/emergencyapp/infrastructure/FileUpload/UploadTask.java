/*
 * Runs one tus upload on an AsyncTask background thread and reports to the listener.
 * doInBackground resumes or creates the upload, sends it in 512 KB chunks and publishes (offset,
 * total) after each chunk. onProgressUpdate turns those into a percentage. A returned URL ends in
 * onPostExecute. After an exception, uploadFailed is called on the background thread and the task
 * cancels itself, so onCancelled also reports uploadCanceled.
 */
package com.calneno.astrid.emergencyapp.infrastructure.FileUpload;

import android.os.AsyncTask;

import io.tus.java.client.TusClient;
import io.tus.java.client.TusUpload;
import io.tus.java.client.TusUploader;

import java.net.URL;

public class UploadTask extends AsyncTask<Void, Long, URL> {
    private TusClient client;
    private TusUpload upload;
    public IUploadTaskListener listener;

    public UploadTask(TusClient client, TusUpload upload){
        this.client = client;
        this.upload = upload;
    }

    @Override
    protected void onPreExecute() {
        if(listener != null){
            listener.uploadStarted();
            listener.setUploadProgress(0);
        }
    }


    @Override
    protected void onPostExecute(URL url) {
        if(listener != null){
            listener.uploadCompleted(url);
        }
    }

    @Override
    protected void onCancelled() {
        if(listener != null){
            listener.uploadCanceled();
        }
    }

    @Override
    protected void onProgressUpdate(Long... updates) {
        long uploadedBytes = updates[0];
        long totalBytes = updates[1];

        if(listener != null){
            // Example: 262144 of 1048576 bytes gives 0.25 * 100 = 25.
            int percentage = (int) (((double)uploadedBytes/totalBytes) * 100);
            listener.setUploadProgress(percentage);
        }
    }

    @Override
    protected URL doInBackground(Void... voids) {
        try {
            TusUploader uploader = client.resumeOrCreateUpload(upload);

            long totalBytes = upload.getSize();
            long uploadedBytes = uploader.getOffset();

            // upload in chunks of 512 KB
            boolean keepAlive = true;
            // 512 * 1024 = 524288 bytes per request.
            uploader.setChunkSize(512*1024);

            // Stops when a chunk sends nothing or when the task is cancelled. Even after
            // cancelling, finish runs, but AsyncTask then calls onCancelled instead of
            // onPostExecute.
            while(keepAlive && !isCancelled()){
                int bytesRead = uploader.uploadChunk();
                uploadedBytes = uploader.getOffset();
                if(bytesRead>0){
                    publishProgress(uploadedBytes,totalBytes);
                }
                else{
                    keepAlive = false;
                }
            }

            uploader.finish();

            return uploader.getUploadURL();
        } catch (Exception e) {
            if(listener != null) {
                listener.uploadFailed(e);
            }
        }

        // Cancelling here routes the end of a failed upload to onCancelled rather than to
        // onPostExecute with null.
        cancel(true);
        return null;
    }
}
