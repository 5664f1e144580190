/*
 * Binds the on/off page to the general option that shows water in photo landscapes, under the
 * "Water" title key.
 */
package app.settings;

import yo.core.options.GeneralOptions;

/**
 * Shows or hides the water in photo landscapes.
 */
public class WaterFragment extends OnOffSettingsFragment {

    @Override
    protected String getTitleKey() {
        return "Water";
    }

    @Override
    protected boolean isOn() {
        return GeneralOptions.instance.isShowWaterInPhotoLandscapes();
    }

    @Override
    protected void setOn(boolean value) {
        GeneralOptions.instance.setShowWaterInPhotoLandscapes(value);
    }
}
