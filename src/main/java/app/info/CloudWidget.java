/*
 * Shows the moment weather's dew point in an inspector text field and hides it when the weather
 * has no data. The field is created lazily through the inspector's context. Each update and each
 * style change reapplies the inspector's multiply colour and alpha, so the field keeps the
 * inspector's current look.
 */
package app.info;

import kotlin.Lazy;
import kotlin.LazyKt;

import app.weather2.WeatherFormatter;
import app.weather2.WeatherState;

import app.text.TextField;
import app.text.TextFieldFactory;

import rs.lib.mp.pixi.DisplayObject;

public final class CloudWidget extends InspectorPart {

    /**
     * Lazy creation means the inspector is first read when the field is needed, not when the
     * widget is constructed.
     */
    private final Lazy lazyView = LazyKt.lazy(() -> createTextField(this));

    public final TextField getTextField() {
        return (TextField)lazyView.getValue();
    }

    private static final TextField createTextField(CloudWidget widget) {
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
        boolean hasData = weather.hasData;
        // With no data the field is only hidden, so it keeps its previous text.
        getTextField().setVisible(hasData);
        if (hasData) {
            String text = WeatherFormatter.formatDewPoint(weather);
            getTextField().setText(text);
        }
        applyTint();
    }
}
