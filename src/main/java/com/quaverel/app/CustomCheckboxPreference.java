package com.quaverel.app;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A CheckBoxPreference whose title wraps over several lines instead of being kept to one.
 */
public class CustomCheckboxPreference extends CheckBoxPreference {

	public CustomCheckboxPreference(Context aContext) {
		super(aContext);
	}

	public CustomCheckboxPreference(Context aContext, AttributeSet aAttrs) {
		super(aContext, aAttrs);
	}

	public CustomCheckboxPreference(Context aContext, AttributeSet aAttrs,
									int aDefStyle) {
		super(aContext, aAttrs, aDefStyle);
	}

  public CustomCheckboxPreference(Context aContext, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(aContext, attrs, defStyleAttr, defStyleRes);
  }

  @Override
	public final void onBindViewHolder(PreferenceViewHolder aHolder) {
		super.onBindViewHolder(aHolder);
		// The title view is looked up after the base class has bound the row. It is skipped if the
		// layout has no android.R.id.title.
		TextView titleView = (TextView) aHolder.findViewById(android.R.id.title);
		if (titleView != null) {
			// Let the title wrap over several lines.
			titleView.setSingleLine(false);
		}
	}
}
