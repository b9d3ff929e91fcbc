// Stand-in for the native communication engine: message and file transfer notification names and info keys.
package com.justalk.cloud.lemon;

public interface MtcImConstants {
    String MtcImInfoDidReceiveNotification = "MtcImInfoDidReceiveNotification";
    String MtcImLabelKey = "MtcImLabelKey";
    String MtcImMsgIdKey = "MtcImMsgIdKey";

    /** File transfers answer with the request cookie. Progress: {MtcFs2ProgressKey} (percent). */
    String MtcFs2ProgressNotification = "MtcFs2ProgressNotification";
    /** {MtcFs2UriKey, MtcFs2FileSizeKey} */
    String MtcFs2UploadOkNotification = "MtcFs2UploadOkNotification";
    String MtcFs2UploadDidFailNotification = "MtcFs2UploadDidFailNotification";
    String MtcFs2DownloadOkNotification = "MtcFs2DownloadOkNotification";
    String MtcFs2DownloadDidFailNotification = "MtcFs2DownloadDidFailNotification";

    String MtcFs2ProgressKey = "MtcFs2ProgressKey";
    String MtcFs2UriKey = "MtcFs2UriKey";
    String MtcFs2FileSizeKey = "MtcFs2FileSizeKey";
}
