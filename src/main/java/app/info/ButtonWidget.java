/*
 * Shows the current moment's weather provider as the label of a transparent, interactive button
 * inside an inspector. The button is built and styled once, when the instance is created.
 * createView then applies a font from the inspector's app context, and updateValues rewrites the
 * label from the moment weather on each call.
 */
package app.info;

import app.button.RsButton;

import app.weather2.WeatherFormatter;

import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.RenderStage;

public final class ButtonWidget extends InspectorPart {
    private final RsButton button;

    {
        // Stage scale sets both padding and content height, so at scale 2 the content is 100 units
        // tall.
        float scale = RenderStage.StageCompanion.getInstance().getManager().getScale();

        button = new RsButton();
        button.setName("RsButtonTransparent");
        button.initialize();
        button.setInteractive(true);
        button.setLabelAlign(0);
        button.setAlphaName("alpha");
        button.setColorName("color");
        button.setPadding(scale);
        button.setMinHeight(0.0f);
        button.setMinWidth(0.0f);
        button.contentHeight = 50 * scale;
    }

    @Override
    public void createView() {
        button.setFontStyle(getInspector().getAppContext());
    }

    @Override
    public void onDetach() {
    }

    @Override
    public DisplayObject getView() {
        return button;
    }

    @Override
    public void updateValues() {
        String source = getInspector().getMomentModel().getMomentWeather().providerId;
        // A null provider id is formatted as "default" instead of being passed through.
        String text = WeatherFormatter.INSTANCE.formatProviderLabel(source == null ? "default" : source);
        button.ensureLabel().setText(text);
        button.refresh();
        button.validate();
    }
}
