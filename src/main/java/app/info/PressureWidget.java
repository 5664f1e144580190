/*
 * Shows the moment weather's air temperature in a lazily created text field built from the
 * inspector's temperature context. It does not override the field's alignment or visibility. Each
 * update replaces the text and reapplies the inspector's multiply colour and alpha, as style
 * changes also do.
 */
package app.info;

import kotlin.Lazy;
import kotlin.LazyKt;

import app.weather2.WeatherFormatter;

import app.text.TextField;
import app.text.TextFieldFactory;

import rs.lib.mp.pixi.DisplayObject;

public final class PressureWidget extends InspectorPart {

    private final Lazy lazyView = LazyKt.lazy(() -> createTextField(this));

    private final TextField getTextField() {
        return (TextField)lazyView.getValue();
    }

    private static final TextField createTextField(PressureWidget widget) {
        // Uses the temperature context rather than the plain context, and keeps the factory's
        // default alignment.
        return TextFieldFactory.instance.createTextFieldWithDefaultManager(widget.getInspector().getTemperatureContext());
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
        // Both formatter flags are passed as false.
        String text = WeatherFormatter.formatAirTemperature(getInspector().getMomentModel().getMomentWeather(), false, false);
        getTextField().setText(text);
        applyTint();
    }
}
