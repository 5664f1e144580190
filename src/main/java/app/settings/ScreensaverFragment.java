package app.settings;

import yo.core.options.GeneralOptions;

/**
 * "Disable screensaver": keeps the screen on while the app is shown.
 */
public class ScreensaverFragment extends OnOffSettingsFragment {

    @Override
    protected String getTitleKey() {
        return "Disable screensaver";
    }

    @Override
    protected boolean isOn() {
        return GeneralOptions.instance.isKeepScreenOn();
    }

    @Override
    protected void setOn(boolean value) {
        GeneralOptions.instance.setKeepScreenOn(value);
    }
}
