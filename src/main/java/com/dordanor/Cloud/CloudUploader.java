package com.dordanor.Cloud;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * The app's client of its cloud: backup, download of files kept only in the cloud, account.
 */
public class CloudUploader {

    public interface FileDownloadCallback {
        void afterDownload(String fileName, boolean success);
    }

    /**
     * Fetches a file kept only in the cloud back to localPath. False when the download cannot
     * start (then the callback is not called), else the callback runs once the file exists.
     */
    public boolean downloadFile(@NonNull String localPath, @Nullable String cloudPath, boolean highPriority, @Nullable FileDownloadCallback callback) {
        return false;
    }
}
