/*
 * Hosts AlarmFragment in an activity with a transparent toolbar whose navigation button acts as
 * back. start and startWithUri launch it with CLEAR_TOP and an optional data URI. onInitHost sets
 * up the layout, title and the fragment's description text. On the first app launch it also
 * inserts one disabled default alarm through AlarmRepository, and createFragment supplies the
 * fragment shown in the container.
 */
package yo.host.ui.alarm;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.activity.FragmentHostActivity;

import app.host.Host;

import audio.ambient.AlarmRepository;

import app.locale.LocaleManager;

import app.settings2.Preferences;

import app.model.StoreConfig;

import power.AlarmFragment;

import yo.app.R;

public class AlarmListActivity extends FragmentHostActivity {
    /**
     * Static so the default alarm is inserted once per process, even though onInitHost runs again
     * on recreation while the launch count is still 1.
     */
    private static boolean defaultAlarmInserted;

    public AlarmListActivity() {
        super(Host.geoLocationProvider, R.id.content);
    }

    /**
     * Builds an 8:00 alarm that starts disabled, does not vibrate, has an empty label and is kept
     * after it rings.
     */
    private void insertDefaultAlarm() {
        ContentValues values = new ContentValues();
        values.put("hour", 8);
        values.put("minutes", 0);
        values.put("daysofweek", 0x1f);
        values.put("enabled", 0);
        values.put("vibrate", 0);
        values.put("label", "");
        values.put("ringtone", "content://yo.app.deskclock.provider/ringtones");
        values.put("delete_after_use", 0);
        AlarmRepository.insertAlarm(values);
    }

    public static void start(Activity activity) {
        startWithUri(activity, null);
    }

    public static void startWithUri(Activity activity, Uri url) {
        Intent intent = new Intent(activity, AlarmListActivity.class);
        // CLEAR_TOP reuses an instance already in the task and drops the activities above it,
        // instead of stacking a second list.
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (url != null) {
            intent.setData(url);
        }
        activity.startActivity(intent);
    }

    @Override
    protected void onInitHost(Bundle bundle) {
        setContentView(R.layout.alarms_list);
        setTitle("YoWindow " + LocaleManager.getString("Alarm Clock"));
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(this::onNavigationClick);
        // Alpha 00 makes the toolbar background fully transparent.
        toolbar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00ffffff")));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);

        // Static setter: the description is set before the fragment is created.
        AlarmFragment.setDescription(LocaleManager.getString("Wake up to the sounds of YoWindow"));

        // Only on the very first launch of the app.
        if (Preferences.getLaunchCount() == 1L && !defaultAlarmInserted) {
            defaultAlarmInserted = true;
            insertDefaultAlarm();
        }

        if (StoreConfig.INSTANCE.isImmersive()) {
            View decor = this.getWindow().getDecorView();
            // The immersive flag is added to the existing flags rather than replacing them.
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_IMMERSIVE);
        }
    }

    @Override
    protected Fragment createFragment(Bundle bundle) {
        return new AlarmFragment();
    }

    private void onNavigationClick(View view) {
        onBackPressed();
    }
}
