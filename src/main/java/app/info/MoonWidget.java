/*
 * Shows the day-length text for the inspector's moment model in a lazily created text field.
 * Unlike the weather-based parts, it never checks for data or hides itself; each update replaces
 * the text and reapplies the inspector's multiply colour and alpha.
 */
package app.info;

import app.moment.MomentSunTexts;

import kotlin.Lazy;
import kotlin.LazyKt;

import app.text.TextField;
import app.text.TextFieldFactory;

import rs.lib.mp.pixi.DisplayObject;

public final class MoonWidget extends InspectorPart {

    /**
     * The field is built on first access, so construction does not touch the inspector.
     */
    private final Lazy lazyView = LazyKt.lazy(() -> createTextField(this));

    private final TextField getTextField() {
        return (TextField)lazyView.getValue();
    }

    private static final TextField createTextField(MoonWidget widget) {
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
        // The text comes straight from the moment model, with no weather data check.
        String text = MomentSunTexts.dayLengthText(getInspector().getMomentModel());
        getTextField().setText(text);
        applyTint();
    }
}
