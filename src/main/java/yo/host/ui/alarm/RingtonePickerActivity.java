/*
 * Shows an alarm ringtone chooser dialog and returns the picked URI. onInitHost reads the existing
 * URI, prepares a RingtoneManager for alarm sounds and opens a single-choice dialog. Its rows are
 * Silence, the app's own sound, then the system alarm ringtones shifted by SYSTEM_OFFSET. Tapping
 * a row records selectedPosition and previews it through RingtonePlayer; OK maps that position
 * back to a URI and returns it in EXTRA_RINGTONE_PICKED_URI. Every dismissal finishes the
 * activity, and onStop stops the preview and finishes too.
 */
package yo.host.ui.alarm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.StaleDataException;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import app.activity.FragmentHostActivity;

import app.host.Host;

import app.locale.LocaleManager;

import audio.ambient.RingtonePlayer;

import base.ResourceStrings;

import power.AlarmFragment;

import power.DebugLog;

import app.analytics.ErrorReporter;

import audio.defaults.DefaultSounds;

import yo.app.R;

public class RingtonePickerActivity extends FragmentHostActivity {
    public static final Uri yoUri = AlarmFragment.YOWINDOW_SOUND_URI;
    /**
     * Dialog row layout: row 0 is Silence, row 1 the app sound, and cursor row n appears at dialog
     * row n + SYSTEM_OFFSET, e.g. cursor row 3 is dialog row 5.
     */
    private static int SILENT_POSITION = 0;
    private static int DEFAULT_POSITION = 1;
    private static int SYSTEM_OFFSET = 2;
    /**
     * Starts as the preselected row from openDialog, changes on each tap and is read when OK is
     * pressed.
     */
    private int selectedPosition;
    private RingtonePlayer player;
    private RingtoneManager ringtoneManager;

    public RingtonePickerActivity() {
        super(Host.geoLocationProvider);
    }

    /**
     * Returns null after a toast when the URI cannot be resolved; onPositiveClick then finishes
     * without setResult, so the caller gets RESULT_CANCELED.
     */
    private Intent createResultIntent(int position) {
        Intent intent = new Intent();
        Uri ringtoneUri;
        if (position == DEFAULT_POSITION) {
            ringtoneUri = yoUri;
        } else if (position == SILENT_POSITION) {
            ringtoneUri = DefaultSounds.SILENCE_URI;
        } else {
            ringtoneUri = getRingtoneUriAt(position);
        }
        if (ringtoneUri == null) {
            Toast.makeText(this, LocaleManager.getString("Error"), Toast.LENGTH_SHORT).show();
            return null;
        }
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, ringtoneUri);
        return intent;
    }

    /**
     * Converts a dialog row back to a cursor row (row 5 to ringtone 3). A stale cursor is recorded
     * and reported as null.
     */
    private Uri getRingtoneUriAt(int position) {
        try {
            return ringtoneManager.getRingtoneUri(position - SYSTEM_OFFSET);
        } catch (StaleDataException e) {
            ErrorReporter.recordException(e);
            return null;
        }
    }

    /**
     * The running preview is stopped before the new row plays, so two sounds never overlap.
     */
    private void onRingtonePicked(DialogInterface dialogInterface, int position) {
        DebugLog.log("onClick: picked ringtone item=%d", position);
        selectedPosition = position;
        stopPreview();
        playSound(position);
    }

    private void onPositiveClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        // The URI is resolved only on OK; taps alone never set a result.
        Intent result = createResultIntent(selectedPosition);
        if (result != null) {
            setResult(RESULT_OK, result);
        }
        finish();
    }

    private void onNegativeClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        finish();
    }

    private void onCancelled(DialogInterface dialogInterface) {
        dialogInterface.dismiss();
        finish();
    }

    private void openDialog(Uri verifyUri) {
        DebugLog.log("openDialog");
        Cursor ringtoneCursor = ringtoneManager.getCursor();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Two extra slots hold the fixed rows ahead of the cursor's ringtones.
        CharSequence[] ringtoneTitle = new CharSequence[ringtoneCursor.getCount() + SYSTEM_OFFSET];
        ringtoneTitle[SILENT_POSITION] = LocaleManager.getString("Silence");
        ringtoneTitle[DEFAULT_POSITION] = LocaleManager.getString("YoWindow");
        int defaultRingtonePosition = -1;
        // The system default alarm URI lets a missing existing URI preselect the matching row.
        Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);

        int ringtonePosition = -1;
        while (ringtoneCursor.moveToNext()) {
            ringtoneTitle[ringtoneCursor.getPosition() + SYSTEM_OFFSET] = ringtoneCursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
            Uri uri = ringtoneManager.getRingtoneUri(ringtoneCursor.getPosition());
            // defaultRingtonePosition is recorded whenever the system default appears in the cursor;
            // ringtonePosition is set only when a non-null verifyUri matches.
            if (uri != null && uri.equals(defaultRingtoneUri)) {
                defaultRingtonePosition = ringtoneCursor.getPosition();
            }
            if (uri != null && verifyUri != null && uri.equals(verifyUri)) {
                ringtonePosition = ringtoneCursor.getPosition();
            }
        }
        DebugLog.log("openDialog: ringToneTitle count=%d", ringtoneTitle.length);

        // No match in the cursor: the app sound selects row 1; with no existing URI the system
        // default row is selected when found; every other case selects Silence.
        if (ringtonePosition == -1) {
            if (yoUri.equals(verifyUri)) {
                ringtonePosition = DEFAULT_POSITION;
            }
            else if (verifyUri == null && defaultRingtonePosition != -1) {
                // Example: system default at cursor row 4 preselects dialog row 6.
                ringtonePosition = defaultRingtonePosition + SYSTEM_OFFSET;
            } else {
                ringtonePosition = SILENT_POSITION;
            }
        } else {
            // A cursor match is shifted into dialog numbering, e.g. cursor row 0 becomes row 2.
            ringtonePosition += SYSTEM_OFFSET;
        }
        // Keeps OK consistent with the highlighted row even if the user never taps.
        this.selectedPosition = ringtonePosition;

        builder.setSingleChoiceItems(ringtoneTitle, ringtonePosition, this::onRingtonePicked);
        builder.setTitle(ResourceStrings.getSystemString("ringtone_picker_title", LocaleManager.getString("Ringtones")));
        builder.setPositiveButton(android.R.string.ok, this::onPositiveClick);
        builder.setNegativeButton(android.R.string.cancel, this::onNegativeClick);
        builder.setOnCancelListener(this::onCancelled);
        builder.create().show();
    }

    /**
     * Silence plays nothing and shows no toast; an unresolved ringtone shows an error toast
     * instead of playing.
     */
    private void playSound(int position) {
        DebugLog.log("playSound: position=%d", position);
        Uri ringtoneUri;
        if (position == DEFAULT_POSITION) {
            ringtoneUri = RingtonePickerActivity.yoUri;
        } else if (position == SILENT_POSITION) {
            return;
        } else {
            ringtoneUri = getRingtoneUriAt(position);
        }

        if (ringtoneUri == null) {
            Toast.makeText(this, LocaleManager.getString("Error"), Toast.LENGTH_SHORT).show();
            return;
        }
        player.playUri(ringtoneUri);
    }

    private void stopPreview() {
        // The player is null before onInitHost creates it and after onBeforeDestroy releases it.
        if (player != null) {
            player.stop();
        }
    }

    @Override
    protected void onInitHost(Bundle bundle) {
        setContentView(R.layout.empty_activity);

        // Null when the caller supplied no existing URI, which openDialog treats as "preselect the
        // system default".
        Uri verifyUri = getIntent().getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI);
        ringtoneManager = new RingtoneManager(this);
        // The type must be set before getCursor in openDialog so the cursor lists alarm sounds
        // only.
        ringtoneManager.setType(RingtoneManager.TYPE_ALARM);
        openDialog(verifyUri);
        player = new RingtonePlayer(getApplicationContext());
    }

    @Override
    protected void onBeforeDestroy() {
        if (player != null) {
            // Releasing and nulling the player lets the later stopPreview from onStop skip it.
            player.release();
            player = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Stops any preview left over when the activity becomes visible again.
        stopPreview();
    }

    @Override
    protected void onStop() {
        // Leaving the screen ends the picker, keeping any result already set or the default
        // cancel.
        stopPreview();
        finish();
        super.onStop();
    }

}
