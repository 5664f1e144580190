/*
 * Contract for downloading a release: resume starts or continues the download, isRunning and
 * cancel control it, and DownloadCallback reports the start length, progress, completion as a Uri,
 * or an error message.
 */
package app.update.download;

import android.net.Uri;

import com.microsoft.appcenter.distribute.ReleaseDetails;

public interface Downloader {
     boolean isRunning();

     void resume();

     ReleaseDetails getUpdater();

     void cancel();

     interface DownloadCallback {
          void onStart(long maxLength);

          boolean onProgress(long currentLength, long maxLength);

          boolean onComplete(Uri uri);

          void onError(String message);
     }
}
