package forecast2;

import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.List;

import yo.app.R;

/**
 * The forecast widget's whole views: the row of day cells, the row of time cells (with its
 * header) when it fits, and the additional section when it fits.
 */
public class ForecastRowsBuilder extends CellBuilder {
    private final List<CellBuilder> dayCells = new ArrayList<>();
    private final List<CellBuilder> timeCells = new ArrayList<>();
    private boolean timeRowVisible;
    private WidgetModel additionalSection;

    public void reset() {
        dayCells.clear();
        timeCells.clear();
        additionalSection = null;
    }

    public void setTimeRowVisible(boolean visible) {
        this.timeRowVisible = visible;
    }

    /**
     * A cell of the day row.
     */
    public void addCell(CellBuilder cell) {
        dayCells.add(cell);
    }

    /**
     * A cell of the time row.
     */
    public void add(CellBuilder cell) {
        timeCells.add(cell);
    }

    public void setAdditionalSection(WidgetModel section) {
        this.additionalSection = section;
    }

    @Override
    public RemoteViews buildRemoteViews() {
        RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
        views.removeAllViews(R.id.day_row);
        for (CellBuilder cell : dayCells) {
            views.addView(R.id.day_row, cell.buildRemoteViews());
        }
        views.removeAllViews(R.id.time_row);
        views.setViewVisibility(R.id.time_row, timeRowVisible ? View.VISIBLE : View.GONE);
        if (timeRowVisible) {
            for (CellBuilder cell : timeCells) {
                views.addView(R.id.time_row, cell.buildRemoteViews());
            }
        }
        views.removeAllViews(R.id.additional_section);
        views.setViewVisibility(R.id.additional_section, additionalSection != null ? View.VISIBLE : View.GONE);
        if (additionalSection != null) {
            views.addView(R.id.additional_section, additionalSection.toRemoteViews());
        }
        return views;
    }
}
