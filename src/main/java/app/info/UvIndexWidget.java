/*
 * Shows the moment weather's UV index as a localized label followed by the integer value, in a
 * lazily created inspector text field. The field is visible only when the weather has data and the
 * UV reading reports itself valid. Every update and style change reapplies the inspector's
 * multiply colour and alpha.
 */
package app.info;

import kotlin.Lazy;
import kotlin.LazyKt;

import app.locale.LocaleManager;
import app.weather2.WeatherState;

import app.text.TextField;
import app.text.TextFieldFactory;

import rs.lib.mp.pixi.DisplayObject;

public final class UvIndexWidget extends InspectorPart {

    private final Lazy lazyView = LazyKt.lazy(() -> createTextField(this));

    private final TextField getTextField() {
        return (TextField)lazyView.getValue();
    }

    private static final TextField createTextField(UvIndexWidget widget) {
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
        // Both conditions must hold; valid UV with no data still hides the field.
        boolean visible = weather.hasData && weather.uvIndex.isValid();
        getTextField().setVisible(visible);
        if (visible) {
            int v = weather.uvIndex.value;
            // For a value of 7 the text is the localized "UV index" string, a space, then 7.
            String text = LocaleManager.getString("UV index") + " " + v;
            getTextField().setText(text);
        }
        applyTint();
    }
}
