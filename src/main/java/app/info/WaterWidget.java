/*
 * Shows the water's swimming temperature, prefixed by a localized "Water" label, in a lazily
 * created inspector text field. The field is visible only when the weather has data and the
 * reading is a number. Text is written before visibility is applied. Each update and style change
 * reapplies the inspector's multiply colour and alpha.
 */
package app.info;

import ek.MeasureData;

import kotlin.Lazy;
import kotlin.LazyKt;

import app.locale.LocaleManager;
import app.weather2.WeatherFormatter;
import app.weather2.WeatherState;

import app.text.TextField;
import app.text.TextFieldFactory;

import rs.lib.mp.pixi.DisplayObject;

public final class WaterWidget extends InspectorPart {

    private final Lazy lazyView = LazyKt.lazy(() -> createTextField(this));

    private final TextField getTextField() {
        return (TextField)lazyView.getValue();
    }

    private static final TextField createTextField(WaterWidget widget) {
        TextField textField = TextFieldFactory.instance.createTextFieldWithDefaultManager(widget.getInspector().getContext());
        textField.alignment = 0;
        return textField;
    }

    private final void applyTint() {
        getTextField().setMultColor(getInspector().getMultColor());
        getTextField().setAlpha(getInspector().getAlpha());
    }

    @Override
    public void createView() {
    }

    @Override
    public void onDetach() {
    }

    @Override
    public DisplayObject getView() {
        return getTextField();
    }

    @Override
    public void onStyleChanged() {
        applyTint();
    }

    @Override
    public void updateValues() {
        WeatherState weather = getInspector().getMomentModel().getMomentWeather();
        // The reading is fetched before the data check, so weather.water is read even when hasData
        // is false.
        MeasureData reading = weather.water.getSwimmingTemperature();
        // NaN marks a missing reading; for example, data present with a NaN value still hides the
        // field.
        boolean visible = weather.hasData && !Float.isNaN(reading.getValue());
        if (visible) {
            // The result is the localized label, a space, then the temperature formatted with both
            // flags false.
            String text = LocaleManager.getString("Water") + " " + WeatherFormatter.formatTemperatureOf(weather, reading, false, false);
            getTextField().setText(text);
        }
        getTextField().setVisible(visible);
        applyTint();
    }
}
