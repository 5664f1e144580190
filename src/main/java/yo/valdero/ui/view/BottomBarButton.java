/*
 * Compound button showing an image above an optional caption, built by inflating bottom_bar_button
 * into itself. The image takes either a drawable or a vector resource id. The enabled state is
 * copied to the image so that its drawable can reflect it.
 */
package yo.valdero.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import yo.app.R;

public class BottomBarButton extends LinearLayout {

	private ImageView imageView;
	private TextView captionView;

	public BottomBarButton(Context context, AttributeSet attr) {
		super(context, attr);
		init();
	}
	
	private void init() {
		setGravity(Gravity.CENTER);
		setOrientation(VERTICAL);
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.bottom_bar_button, this, true);
		imageView = findViewById(R.id.image);
		captionView = findViewById(R.id.caption);
		// Lets the inflated children draw beyond this layout's bounds.
		setClipChildren(false);
	}
	
	public void setButtonDrawable(Drawable d) {
		imageView.setImageDrawable(d);
	}
	
	public void setCaption(String caption) {
		captionView.setText(caption);
		// A null or empty caption takes the text view out of layout with GONE, so the image is
		// centered alone.
		captionView.setVisibility(TextUtils.isEmpty(caption) ? GONE : VISIBLE);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		imageView.setEnabled(enabled);
	}

    public void setButtonDrawable(int imageResId) {
        ((AppCompatImageView) imageView).setImageDrawable(
                VectorDrawableCompat.create(getContext().getResources(), imageResId, getContext().getTheme())
        );
    }
}
