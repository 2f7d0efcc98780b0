/*
 * Checks the home-screen widget under Robolectric, where the shadow app widget manager acts as the
 * host that places widgets and holds their views. setUp keeps the id that TestHost.seedCard gives
 * for a card named "Work". Each test places a widget and reads the views its provider set. The
 * three cases are a widget with no card tied to it, one tied to the card through a
 * "sbc_profile_widget_id_" preference, and the configure activity as an unpaid user sees it: one
 * premium offer, a jump to the store and a cancelled result.
 */
package com.raltavel.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.raltavel.TestHost;
import com.raltavel.activity.AppWidgetConfigActivity;
import com.raltavel.activity.HomeScreenTest;
import com.raltavel.activity.R;
import com.raltavel.util.Verify;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home-screen widget, placed through Robolectric's app-widget host, as an unpaid user has it. */
@RunWith(RobolectricTestRunner.class)
public class WidgetProviderTest {

	private Context mContext;
	private ShadowAppWidgetManager mWidgets;
	/**
	 * Id of the card seeded in setUp; only the second test ties a widget to it.
	 */
	private long mCard;

	@Before
	public void setUp() {
		TestHost.setUp();
		mContext = RuntimeEnvironment.getApplication();
		mCard = TestHost.seedCard(mContext, "Work");
		// The shadow stands in for the launcher: createWidget inflates the given layout and has
		// the provider update the new id, and getViewFor returns the views that update produced.
		mWidgets = shadowOf(AppWidgetManager.getInstance(mContext));
	}

	@Test
	public void anUnconfiguredWidgetSaysSoAndOpensConfiguration() {
		// No preference names a card for this new id, so the provider shows the "deleted" text
		// instead of a card name.
		int widgetId = mWidgets.createWidget(WidgetProvider.class, R.layout.widget_layout);
		View widget = mWidgets.getViewFor(widgetId);

		assertEquals(mContext.getString(R.string.profile_deleted_widget_info),
				((TextView) widget.findViewById(R.id.widget_text_profile)).getText().toString());
		assertFalse(widget.findViewById(R.id.widget_share).isEnabled());

		// A tap on the card area must start the configure activity for this exact widget. The -1
		// default means a missing extra fails the check rather than matching some id.
		widget.findViewById(R.id.widget_profile_layout).performClick();
		Intent configure = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(AppWidgetConfigActivity.class.getName(), configure.getComponent().getClassName());
		assertEquals(widgetId, configure.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
	}

	@Test
	public void aWidgetTiedToACardShowsItAndLeavesNoCursorOpen() {
		int widgetId = mWidgets.createWidget(WidgetProvider.class, R.layout.widget_layout);
		// Ties the widget to the card the way the app stores it: one long preference per widget
		// id, so a widget with id 3 would use the key sbc_profile_widget_id_3. commit writes at
		// once, before the update below reads it.
		PreferenceManager.getDefaultSharedPreferences(mContext).edit()
				.putLong("sbc_profile_widget_id_" + widgetId, mCard).commit();
		// createWidget has already drawn the widget with no card, so it has to be updated again
		// after the preference is written.
		Verify.updateAppWidgets(mContext);

		View widget = mWidgets.getViewFor(widgetId);
		assertEquals("Work", ((TextView) widget.findViewById(R.id.widget_text_profile)).getText().toString());
		assertEquals(0, HomeScreenTest.openCursors(WidgetProvider.class));
	}

	@Test
	public void unpaidConfigurationOffersPremiumAndTheWidgetIsDropped() {
		int widgetId = mWidgets.createWidget(WidgetProvider.class, R.layout.widget_layout);
		// The host starts the provider's configure activity when the widget is placed.
		Intent placed = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.setClass(mContext, AppWidgetConfigActivity.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		// setup() runs create, start, post-create, resume and visible, so any dialog the activity
		// shows while starting is already up for the checks below.
		ActivityController<AppWidgetConfigActivity> controller =
				Robolectric.buildActivity(AppWidgetConfigActivity.class, placed).setup();
		Activity configuration = controller.get();

		// Returns the last dialog shown, which is the configure dialog the activity opened on
		// placement.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView offer = (ListView) dialog.findViewById(R.id.profile_names_list);
		// Instead of the card names, the unpaid user's list holds a single item, the premium
		// offer.
		assertEquals(1, offer.getCount());
		assertEquals("Update to premium to use widget", offer.getItemAtPosition(0));
		assertEquals(View.GONE, dialog.findViewById(R.id.tv_widget_config).getVisibility());
		// Runs the work posted to the main looper before the item is clicked.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(offer).performItemClick(0);

		Intent store = shadowOf(configuration).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(Uri.parse("market://details?id=com.deploy.sbckey"), store.getData());
		assertTrue(configuration.isFinishing());
		// Cancelled: the host drops the widget, and no card was tied to it.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(configuration).getResultCode());
		// No card may be stored for this widget, so a later update would still find it untied.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(mContext)
				.contains("sbc_profile_widget_id_" + widgetId));
	}
}
