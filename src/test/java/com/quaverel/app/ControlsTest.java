/*
 * Checks how ColumnGridLayoutManager sets its span count against the portrait display width and
 * the adaptive_columns preference, and that CustomCheckboxPreference shows a multi-line title
 * while still toggling and storing its value. Both build real Robolectric activities and idle the
 * main looper so layout and list binding take place.
 */
package com.quaverel.app;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The grid's columns and the wrapping checkbox preference, as an activity and a preference screen join them.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

	/**
	 * An empty PreferenceActivity subclass that Robolectric can build as an activity.
	 */
	public static class SettingsActivity extends PreferenceActivity {
	}

	// The grid's column count once it is an activity's content, laid out, then detached and attached again.
	private static int gridColumns() {

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RecyclerView recyclerView = new RecyclerView(activity);
		ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
		recyclerView.setLayoutManager(layoutManager);
		activity.setContentView(recyclerView);
		// Idling the main looper lets the pending layout pass run before the count is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Setting the same view as content again detaches and reattaches it, so the count is read
		// after a reattachment as well as a first layout.
		activity.setContentView(recyclerView);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return layoutManager.getSpanCount();

	}

	@Test
	public void gridAddsColumnsWhenWiderThanThePortraitDisplay() {

		assertEquals(2, gridColumns());
		// Portrait keeps the 2 columns the manager was built with; landscape, wider than the
		// portrait width, gives 3; with adaptive_columns false the last check, still in landscape,
		// stays at 2.
		RuntimeEnvironment.setQualifiers("+land");
		assertEquals(3, gridColumns());
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("adaptive_columns", false).commit();
		assertEquals(2, gridColumns());

	}

	@Test
	public void checkboxPreferenceWrapsItsTitleAndKeepsItsValue() {

		PreferenceActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		PreferenceScreen screen = activity.getPreferenceManager().createPreferenceScreen(activity);
		CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
		preference.setKey("wrapped");
		preference.setTitle("A title long enough to need a second line on a narrow screen");
		screen.addPreference(preference);
		activity.setPreferenceScreen(screen);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		ListView list = activity.getListView();
		View row = list.getChildAt(0);

		assertFalse(((TextView) row.findViewById(android.R.id.title)).isSingleLine());

		// Each click on the row toggles the preference: the first must check it and store true,
		// the second store false.
		list.performItemClick(row, 0, 0);
		assertTrue(preference.isChecked());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("wrapped", false));
		list.performItemClick(row, 0, 0);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("wrapped", true));

	}

}
