/*
 * Supplies the rows of the overflow menu list from a list of ListItem, choosing a layout by each
 * item's type: 1 is a separator, 3 a buy-unlimited row, and every other type the plain item
 * layout. getView inflates a row only when no recycled view is given, then fills title, summary,
 * ad mark, icon or emoji for types 0, 3 and 4; separators get no data.
 */
package app.debug;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.activity.ListItem;

import app.util.DrawableUtils;

import java.util.List;

import app.locale.LocaleManager;

import app.analytics.ErrorReporter;

import platform.AppContext;

import yo.app.R;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.ui.AndroidImages;

/**
 * Adapter that serves overflow menu items content.
 */
public class OverflowMenuAdapter  extends BaseAdapter {
    /**
     * Raw list; each element must be a ListItem, since every accessor casts it.
     */
    private final List items;

    private final Activity activity;
    private LayoutInflater inflater;
    
    public OverflowMenuAdapter(Activity activity, List items) {
    	this.activity = activity;
        this.items = items;
        this.inflater = (LayoutInflater)activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    }
    
    private View inflateItemView(ViewGroup parent, int type) {
    	View view;
		switch(type) {
	    	case 1:
	        	view = this.inflater.inflate(R.layout.overflow_menu_list_separator, parent, false);
				break;
	    	case 0:
	        	view = this.inflater.inflate(R.layout.overflow_menu_list_item, parent, false);
				break;
	    	case 4:
	        	view = this.inflater.inflate(R.layout.overflow_menu_list_item, parent, false);
				break;
	    	case 3:
	        	view = this.inflater.inflate(R.layout.buy_unlimited_menu_list_item, parent, false);
				break;
			default:
				view = this.inflater.inflate(R.layout.overflow_menu_list_item, parent, false);
				break;
		}
    	return view;
    }
    
    @Override
	public int getViewTypeCount() {
		// Android requires every value from getItemViewType to be below this count, and type 4 is
		// handled in the switches.
		return 5;
	}
    
    @Override
	public int getItemViewType(int position) {
    	return ((ListItem)this.items.get(position)).type;
    }

    public int getCount() {
        return this.items.size();
    }

    public Object getItem(int position) {
        return this.items.get(position);
    }

    public long getItemId(int position) {
        // Row ids are just positions, so they change if the list is reordered.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
		ListItem item = (ListItem)this.items.get(position);
		View view = convertView;
		// A recycled view is reused as is; this works because Android passes a convertView of the
		// same view type.
		if (view == null) {
			view = inflateItemView(parent, item.type);
		}
	    // With no activity the row is returned unfilled and the error reported, since tinting
	    // below needs the activity.
	    if (this.activity == null) {
	        ErrorReporter.instance.report(new RuntimeException("Activity null"));
	        return view;
	    }
	    
	    switch(item.type) {
	    	case 1:
				break;
	    	case 0:
	    	case 4:
	    	case 3: {
	            TextView titleLabel = (TextView)view.findViewById(R.id.title);
	            TextView summaryLabel = (TextView)view.findViewById(R.id.summary);
                TextView emojiLabel;
	            ImageView icon = (ImageView)view.findViewById(R.id.icon);
                emojiLabel = (TextView) view.findViewById(R.id.emoji);
	            // -1 means unset for both times; otherwise the value, cast to int, becomes the row
	            // background color and the title color respectively.
	            if (item.getUpdatedTime() != -1) {
	                view.setBackgroundColor((int)item.getUpdatedTime());
	            }
	            if (item.getCreatedTime() != -1) {
	                titleLabel.setTextColor((int)item.getCreatedTime());
	            }
	            if (item.enabled) {
	            	titleLabel.setTypeface(null, Typeface.BOLD);
	            }
	            else {
	            	titleLabel.setTypeface(Typeface.create(titleLabel.getTypeface(), Typeface.NORMAL));
	            }
	            titleLabel.setText(item.subtitle);
	            // Layouts may lack a summary, emoji or ad mark view, hence the null checks.
	            if (summaryLabel != null) {
	            	summaryLabel.setText(item.hint);
	            }
	            boolean showAdMark = false;
	            // For the "notification" item the remote config flag overflow_notification_not_ad
	            // decides whether it is marked as an ad; buy-unlimited rows of type 3 are always
	            // marked.
	            if (item.itemId == "notification") {
					showAdMark  = !YoModel.remoteConfig.getBoolean("overflow_notification_not_ad");
				}
	            if (item.type == 3 || showAdMark) {
	            	TextView adMarkTextView = (TextView)view.findViewById(R.id.ad_mark);
	            	if (adMarkTextView != null) {
                        String adText = LocaleManager.getString("Advertising");
                        // If the localized string comes back equal to the key "Advertising", the
                        // shorter "Ad" is shown.
                        if ("Advertising".equals(adText)) adText ="Ad";
						adMarkTextView.setText(adText);
					}
	            }

	            // A non-null summary holds emoji text, so the emoji view is shown in place of the
	            // icon.
	            icon.setVisibility(item.summary != null ? View.GONE : View.VISIBLE);
				if (emojiLabel != null) {
					if (item.summary != null) {
						emojiLabel.setVisibility(View.VISIBLE);
					}
					else {
						emojiLabel.setVisibility(View.GONE);
					}
				}
                if (item.title != null) {
                    AndroidImages images = AndroidImages.INSTANCE;
                    int iconDrawableId = images.get(item.title);
                    // Selected items, non-plain types and the test and notification items keep the
                    // drawable's own colors; other plain items are tinted with the app icon tint.
                    if (item.selected || item.type != 0 || (item.itemId == "test" || item.itemId == "notification")) {
                        icon.setImageResource(iconDrawableId);
                    }
                    else {
                        Drawable iconDrawable = DrawableUtils.getTintedDrawable(this.activity, iconDrawableId, AppContext.INSTANCE.getIconTint());
                        icon.setImageDrawable(iconDrawable);
                    }
                }
				else if (item.summary != null && emojiLabel != null) {
                    emojiLabel.setText(item.summary);
                }
                else {
                    icon.setImageDrawable(null);
                }

	            break;
	        }
	    }

        return view;
    }
}
