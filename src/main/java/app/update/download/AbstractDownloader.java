/*
 * Base for Downloader implementations: keeps the context, release details and callback for
 * subclasses and answers getUpdater and cancel, leaving isRunning and resume to them.
 */
package app.update.download;

import android.content.Context;

import com.microsoft.appcenter.distribute.ReleaseDetails;

public abstract class AbstractDownloader implements Downloader {
     private boolean cancelled;

     protected final Context context;

     protected final ReleaseDetails updater;

     protected final Downloader.DownloadCallback callback;

     protected AbstractDownloader(Context context, ReleaseDetails updater, Downloader.DownloadCallback callback) {
          this.context = context;
          this.updater = updater;
          this.callback = callback;
     }

     @Override
     public ReleaseDetails getUpdater() {
          return this.updater;
     }

     protected boolean isCancelled() {
          return this.cancelled;
     }

     @Override
     public void cancel() {
          // Cancellation is one-way, since nothing here clears the flag; subclasses must check
          // isCancelled to stop their work.
          this.cancelled = true;
     }
}
