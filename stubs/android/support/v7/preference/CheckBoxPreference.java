// Stands in for the support library's CheckBoxPreference, which Maven Central doesn't serve:
// it hands on to the framework's, and binds its view through onBindViewHolder.
package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Unlike the support class, this extends the framework preference.
 */
public class CheckBoxPreference extends android.preference.CheckBoxPreference {

	public CheckBoxPreference(Context context) {

		super(context);

	}

	public CheckBoxPreference(Context context, AttributeSet attrs) {

		super(context, attrs);

	}

	public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {

		super(context, attrs, defStyleAttr);

	}

	public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {

		super(context, attrs, defStyleAttr, defStyleRes);

	}

	@Override
	protected void onBindView(View view) {

		onBindViewHolder(new PreferenceViewHolder(view));

	}

	public void onBindViewHolder(PreferenceViewHolder holder) {

		super.onBindView(holder.itemView);

	}

}
