/*
 * Image view that tints its drawable with a color state list, read from a styled attribute or
 * given through setTint, applied as a color filter for the current drawable state and re-applied
 * on state changes when the list is stateful.
 */
package offline.holyquran.abdulrahmansudais;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
	private ColorStateList tintList;
	/**
	 * SRC_IN keeps the drawable's alpha shape and replaces its colors with the tint.
	 */
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

	public TintableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);

		loadTintAttributes(context, attrs, 0);
	}

	public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		loadTintAttributes(context, attrs, defStyleAttr);
	}

	private void applyTint() {
		if (tintList != null) {
			// A state with no matching color falls back to 0, fully transparent.
			setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
		}
	}

	private void loadTintAttributes(Context context, AttributeSet attrs, int defStyle) {
		if (context != null) {
			// A missing resource is swallowed, leaving the view untinted.
			try {
				TintTypedArray themeAttributes = TintTypedArray.obtainStyledAttributes(context, attrs, ViewAttributes.Styleable.TintableImageView, defStyle, 0);

				// A resource reference is resolved through AppCompatResources; otherwise the
				// attribute is read as an inline color or list, which may be null.
				int colorResId = themeAttributes.getResourceId(0, 0);
				if (colorResId != 0) {
					tintList = AppCompatResources.getColorStateList(context, colorResId);
				} else {
					tintList = themeAttributes.getColorStateList(0);
				}

				// Recycled once both reads are done, so no attribute may be read after this.
				themeAttributes.recycle();

				applyTint();
			} catch (Resources.NotFoundException ignored) { }
		}
	}

	public final void setTint(ColorStateList colors, PorterDuff.Mode mode) {
		tintList = colors;
		tintMode = mode;

		if (tintList != null) {
			super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), mode);
			invalidate();
		} else {
			// A null list clears any filter instead of keeping the previous tint.
			super.clearColorFilter();
		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();

		// Only stateful lists change color with state, so others skip the reapply.
		if (tintList != null && tintList.isStateful()) {
			applyTint();
		}
	}
}
