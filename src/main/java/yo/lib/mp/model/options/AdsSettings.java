/*
 * Records two moments in app settings as formatted time strings under "psiBuyUnlimitedTimestamp"
 * and "psiDisplayTimestamp". Each timestamp method stores the current time, and each getter parses
 * the stored string back into a long.
 */
package yo.lib.mp.model.options;

import app.time.TimeUtils;

import yo.lib.mp.model.YoModel;

public final class AdsSettings {
    public static final AdsSettings INSTANCE = new AdsSettings();

    private AdsSettings() {
    }

    public final long getPsiBuyUnlimitedTimestamp() {
        // A key that was never written reads as null, and TimeUtils.parseDateTime decides what
        // that null parses to.
        return TimeUtils.parseDateTime(YoModel.INSTANCE.getSettings().getString("psiBuyUnlimitedTimestamp", null));
    }

    public final void timestampPsiBuyUnlimited() {
        String time = TimeUtils.format(TimeUtils.now());
        // A null formatted time throws here before anything is written, so a stored key always
        // holds a formatted string.
        if (time == null) {
            throw new IllegalStateException("Required value was null.");
        }
        YoModel.INSTANCE.getSettings().putString("psiBuyUnlimitedTimestamp", time);
    }

    public final long getPsiDisplayTimestamp() {
        return TimeUtils.parseDateTime(YoModel.INSTANCE.getSettings().getString("psiDisplayTimestamp", null));
    }

    public final void timestampPsiDisplay() {
        String time = TimeUtils.format(TimeUtils.now());
        if (time == null) {
            throw new IllegalStateException("Required value was null.");
        }
        YoModel.INSTANCE.getSettings().putString("psiDisplayTimestamp", time);
    }
}
