package app.ui4;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.BaseOnItemViewClickedListener;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import yo.app.R;

/**
 * The TV location search's result rows: each row shows the title of its header item (a found
 * location, "nothing found" or an error), and a click on it is reported to the fragment's item
 * click listener with the header item as the item.
 */
public class LocationSearchPresenter extends RowPresenter {
    public LocationSearchPresenter() {
        setHeaderPresenter(null);
        setSelectEffectEnabled(false);
    }

    @Override
    protected RowPresenter.ViewHolder createRowViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tv_search_result_row, parent, false);
        return new RowPresenter.ViewHolder(view);
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void onBindRowViewHolder(final RowPresenter.ViewHolder vh, Object item) {
        super.onBindRowViewHolder(vh, item);
        final Row row = (Row) item;
        final HeaderItem header = row.getHeaderItem();
        ((TextView) vh.view).setText(header != null ? header.getName() : null);
        vh.view.setOnClickListener(v -> {
            BaseOnItemViewClickedListener listener = vh.getOnItemViewClickedListener();
            if (listener != null) {
                listener.onItemClicked(null, header, vh, row);
            }
        });
    }

    @Override
    protected void onUnbindRowViewHolder(RowPresenter.ViewHolder vh) {
        vh.view.setOnClickListener(null);
        super.onUnbindRowViewHolder(vh);
    }
}
