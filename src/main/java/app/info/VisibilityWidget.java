/*
 * Shows the moment weather's description in a lazily created inspector text field, visible only
 * when the weather has data. With data present, the formatter must return a description or
 * updateValues throws. The text is set before visibility changes, and the inspector's multiply
 * colour and alpha are reapplied on each update and style change.
 */
package app.info;

import kotlin.Lazy;
import kotlin.LazyKt;

import app.weather2.WeatherFormatter;
import app.weather2.WeatherState;

import app.text.TextField;
import app.text.TextFieldFactory;

import rs.lib.mp.pixi.DisplayObject;

public final class VisibilityWidget extends InspectorPart {

    private final Lazy lazyView = LazyKt.lazy(() -> createTextField(this));

    private final TextField getTextField() {
        return (TextField)lazyView.getValue();
    }

    private static final TextField createTextField(VisibilityWidget widget) {
        TextField textField = TextFieldFactory.instance.createTextFieldWithDefaultManager(widget.getInspector().getContext());
        textField.alignment = 0;
        return textField;
    }

    private final void applyTint() {
        getTextField().setMultColor(getInspector().getMultColor());
        getTextField().setAlpha(getInspector().getAlpha());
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
        boolean hasData = weather.hasData;
        // Without data nothing is formatted, so the null check and exception apply only when data
        // exists.
        if (hasData) {
            String description = WeatherFormatter.formatDescription(weather);
            if (description == null) {
                // A null description while data is present stops the update with
                // IllegalStateException, and the field's text and visibility are left unchanged.
                throw new IllegalStateException("Required value was null.".toString());
            }

            getTextField().setText(description);
        }
        getTextField().setVisible(hasData);
        applyTint();
     }
}
