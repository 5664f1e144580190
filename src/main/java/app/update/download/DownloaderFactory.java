/*
 * Single creation point for downloaders; it always returns a new DefaultDownloader, so callers
 * depend only on the Downloader interface.
 */
package app.update.download;

import android.content.Context;

import com.microsoft.appcenter.distribute.ReleaseDetails;

import app.update.download.impl.DefaultDownloader;

public abstract class DownloaderFactory {
     public static Downloader create(Context context, ReleaseDetails updater, Downloader.DownloadCallback downloadCallback) {
          return new DefaultDownloader(context, updater, downloadCallback);
     }
}
