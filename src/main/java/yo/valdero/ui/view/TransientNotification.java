/*
 * Notification panel inflated from a layout, with two backgrounds built from one icon drawable:
 * one tinted with the primary color and one with a fixed color constant. applyPrimaryBackground
 * and applySecondaryBackground swap between them, and the panel starts on the primary one. It
 * intercepts every touch, so its children never get touch events.
 */
package yo.valdero.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;

import res.ColorRes;
import pelbevik.IconResources;
import res.LayoutIds;

public class TransientNotification extends LinearLayout implements View.OnTouchListener {

	private Drawable primaryBackground;
	private Drawable secondaryBackground;

	public TransientNotification(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOrientation(VERTICAL);
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(LayoutIds.transientNotification, this, true);
		setOnTouchListener(this);

		Drawable d = ContextCompat.getDrawable(getContext(), IconResources.notificationIcon);
		// newDrawable().mutate() gives each background its own state, so tinting one copy leaves
		// the other copy and the shared drawable untouched.
		primaryBackground = d.getConstantState().newDrawable().mutate();
		primaryBackground = DrawableCompat.wrap(primaryBackground);
		DrawableCompat.setTint(primaryBackground, ContextCompat.getColor(getContext(), ColorRes.primaryTint));
		secondaryBackground = d.getConstantState().newDrawable().mutate();
		secondaryBackground = DrawableCompat.wrap(secondaryBackground);
		DrawableCompat.setTint(secondaryBackground, 0xff4e0c14);
		ViewCompat.setBackground(this, primaryBackground);
	}

	public void applyPrimaryBackground() {
		ViewCompat.setBackground(this, primaryBackground);
	}

	public void applySecondaryBackground() {
		ViewCompat.setBackground(this, secondaryBackground);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning true sends every gesture to this view's own touch handling instead of to the
		// children.
		return true;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Not consuming the event here lets the view's normal onTouchEvent still run.
		return false;
	}

}
