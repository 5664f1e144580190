package forecast2;

import android.view.View;
import android.widget.RemoteViews;

import app.widget.forecast.ForecastWidgetHost;
import yo.app.R;

/**
 * The cell that holds the widget's own buttons (refresh, configuration), at the end of the day row
 * or at the head of the time row; the widget binds their intents.
 */
public class ExtraSectionCell extends CellBuilder {
    private ForecastWidgetHost clickProvider;

    public ExtraSectionCell() {
        layoutId = R.layout.forecast_widget_extra_cell;
    }

    public void setClickProvider(ForecastWidgetHost clickProvider) {
        this.clickProvider = clickProvider;
    }

    @Override
    public RemoteViews buildRemoteViews() {
        RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
        if (!deviceTheme) {
            views.setImageViewResource(R.id.cell, backgroundRes);
            views.setInt(R.id.cell, "setImageAlpha", Math.round(alpha * 255.0f));
            views.setInt(R.id.cell, "setColorFilter", 0xff000000 | color);
        }
        views.setViewVisibility(R.id.buttons_container, ready ? View.VISIBLE : View.INVISIBLE);
        if (clickProvider != null) {
            clickProvider.applyToRemoteViews(views);
        }
        return views;
    }
}
