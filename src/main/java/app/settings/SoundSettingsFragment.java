/*
 * Offers eleven volume rows from 0% to 100% in steps of ten, as one checkable group whose row id i
 * stands for volume i/10. A click stores that volume in SoundOptions at once, so nothing is saved
 * on stop.
 */
package app.settings;

import android.annotation.SuppressLint;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import app.locale.LocaleManager;

import yo.app.R;
import yo.lib.mp.model.options.SoundOptions;

/**
 * Sound volume settings screen
 */
@SuppressLint({"NewApi"})
public class SoundSettingsFragment extends BaseSettingsFragment {
    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        int id = (int)action.getId();
        // Example: row 7 stores 7 / 10f = 0.7.
        float value = id / 10f;
        SoundOptions.INSTANCE.setVolume(value);
        super.onGuidedActionClicked(action);
    }

    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        // Volume is scaled to whole percent to compare with the row titles; a stored 0.7 gives 70.
        float fvalue = Math.round(SoundOptions.INSTANCE.getVolume()*100);
        for (int i = 0; i < 11; i++) {
            // i * 10 is already whole, so floor leaves it unchanged; row 3 is titled "30%".
            String title = (int) Math.floor(i * 10) + "%";
            GuidedAction.Builder b = new GuidedAction.Builder()
                    .id(i).title(title).checkSetId(GuidedAction.DEFAULT_CHECK_SET_ID);
            GuidedAction action = b.build();
            // A row is checked when the stored percentage lies within ten points of it. For 0.75
            // (75), rows 70 and 80 both pass, each being 5 away; for exactly 70, only row 70
            // passes, since 60 and 80 are 10 away.
            if (Math.abs(fvalue - i * 10) < 10) {
                action.setChecked(true);
            }
            actions.add(action);
        }
    }

    @NonNull
    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        return new GuidanceStylist.Guidance(LocaleManager.getString("Sound"), null, null,
                ContextCompat.getDrawable(getActivity(), R.drawable.ic_volume_up_white_48dp));
    }

    @Override
    public boolean isBackKeyEnabled() {
        return false;
    }
}
