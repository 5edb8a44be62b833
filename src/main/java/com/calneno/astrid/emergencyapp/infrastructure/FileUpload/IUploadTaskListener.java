/*
 * Callbacks that report an upload's start, progress percentage, result URL, failure or
 * cancellation.
 */
package com.calneno.astrid.emergencyapp.infrastructure.FileUpload;

import java.net.URL;

public interface IUploadTaskListener {
    void uploadStarted();
    void uploadCompleted(URL url);
    void uploadFailed(Exception e);
    void uploadCanceled();
    void setUploadProgress(int percentage);
}
