/*
 * Keeps a one-hour log of downloads. register() subscribes the listener to DownloadThrottle's
 * download event. Each event may append a timestamped entry with its URL and source, and then
 * entries older than an hour are pruned.
 */
package app.host;

import java.util.ArrayList;
import java.util.Date;

import app.net.DownloadThrottle;

import rs.core.event.ObjectEventListener;

import yo.lib.mp.model.YoModel;

/**
 * Keeps a log of the downloads made within the last hour.
 */
public class DownloadLog
    {
    public void register() {
        DownloadThrottle.getDownloadEvent().addListener(listener);
    }

    /**
     * One recorded download: when it was seen, its URL (stored in id) and the record's source.
     */
    private static class TimedEntry
        {
        public TimedEntry(Date t, String id)
            {
            time = t;
            this.id = id;
            }

        public Date time;
        public String id;
        public String source;
        }

    private ObjectEventListener listener = new ObjectEventListener()
    {
        @Override
        public void onEvent(Object e) {
            DownloadThrottle.DownloadRecord r = (DownloadThrottle.DownloadRecord)e;
            boolean allowed = Host.shared.getApplicationBackgroundMonitor().isDownloadAllowed();
            String url = r.getUrl();
            // URLs carrying &background& are neither recorded nor cause pruning.
            if (url != null && url.contains("&background&")) return;
            Date now = new Date();
            if (allowed && !YoModel.remoteConfig.isAggressiveBackgroundDownloadAllowed()) {
                TimedEntry te = new TimedEntry(now, url);
                te.source = r.getSource();
                entries.add(te);
            }
            // One hour in milliseconds, 3,600,000, which fits in an int.
            int dx = 3600 * 1000;
            int count = entries.size();
            // Entries are appended with the current time, so the oldest sit at the front; removing
            // index 0 and then lowering i and count rechecks the new first entry until one is
            // under an hour old.
            for (int i = 0; i < count; i++)
                {
                TimedEntry te = (TimedEntry) entries.get(i);
                if (te.time.getTime() + dx < now.getTime())
                    {
                    entries.remove(0); // remove first
                    i--;
                    count--;
                    }
                }
        }
    };

    private ArrayList entries = new ArrayList();
    }
