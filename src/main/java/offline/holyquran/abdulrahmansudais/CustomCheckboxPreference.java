/*
 * Checkbox preference whose title may wrap onto several lines instead of being cut to one; all
 * four constructors only pass their arguments to the matching CheckBoxPreference constructor.
 */
package offline.holyquran.abdulrahmansudais;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

	public CustomCheckboxPreference(Context context) {
		super(context);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	public final void onBindViewHolder(PreferenceViewHolder holder) {

		super.onBindViewHolder(holder);

		// Let the title wrap over more than one line
		TextView titleView = (TextView)holder.findViewById(android.R.id.title);

		// The bound layout may lack a title view, so the lookup is checked before single-line mode
		// is turned off.
		if (titleView != null)
			titleView.setSingleLine(false);

	}

}
