/*
 * Drives the signature settings screen the way a user would, then checks what that leaves behind.
 * The test first taps the top row and types a subject, a body and a signature, each through its
 * text dialog. It then leaves the screen and checks three things: the saved preferences, a
 * home-screen widget drawn afresh, and the subject and text of the next share from the cards
 * screen. The `tap` and `type` helpers idle the main looper after each click, so the work the
 * click posted has run before the next step reads anything.
 */
package com.raltavel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.raltavel.TestHost;
import com.raltavel.widget.WidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Settings: the custom subject, body and signature, saved and used by the next share. */
@RunWith(RobolectricTestRunner.class)
public class CustomSignatureSettingsTest {

	@Test
	public void savedTextsGoIntoTheNextShareAndWidgetsRefreshOnLeaving() throws Exception {
		TestHost.setUp();
		Context context = RuntimeEnvironment.getApplication();
		long cardId = TestHost.seedCard(context, "Work");
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
		// The host draws each update of a widget afresh.
		widgets.setAlwaysRecreateViewsDuringUpdate(true);
		// The widget is created before the settings open, so its view can be captured now and
		// later compared by identity.
		int widgetId = widgets.createWidget(WidgetProvider.class, R.layout.widget_layout);
		View widgetBefore = widgets.getViewFor(widgetId);

		ActivityController<CustomSignaturePreferenceActivity> controller =
				Robolectric.buildActivity(CustomSignaturePreferenceActivity.class).setup();
		CustomSignaturePreferenceActivity settings = controller.get();
		// Row 0 is only tapped, not typed into; the test later expects `custom_signature_settings`
		// to be true, so this tap must switch the custom texts on.
		tap(settings, 0);
		type(settings, 1, "Meet Ann");
		type(settings, 2, "Here is my card.");
		type(settings, 3, "Ann, Acme");
		assertEquals("Meet Ann", settings.findPreference("subject_text").getSummary());
		// The saving and the widget refresh are checked only after pause and stop, when the screen
		// has been left.
		controller.pause().stop();

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		assertTrue(preferences.getBoolean("custom_signature_settings", false));
		assertEquals("Ann, Acme", preferences.getString("signature_text", null));
		View widgetAfter = widgets.getViewFor(widgetId);
		// This works only because of `setAlwaysRecreateViewsDuringUpdate(true)` above: every
		// update yields a new view object, so a different object proves an update happened.
		assertNotSame(widgetBefore, widgetAfter);
		assertEquals(context.getString(R.string.profile_deleted_widget_info),
				((TextView) widgetAfter.findViewById(R.id.widget_text_profile)).getText().toString());

		// `shareFromCardsScreen` returns the chooser intent; the send intent it wraps sits in
		// `EXTRA_INTENT`.
		Intent target = ShareCardTest.shareFromCardsScreen(cardId).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Meet Ann", target.getStringExtra(Intent.EXTRA_SUBJECT));
		// The body and the signature are joined by two CRLF pairs, and `SHARED_VIA` follows the
		// signature; the subject is the typed subject alone.
		assertEquals("Here is my card.\r\n\r\nAnn, Acme" + ShareCardTest.SHARED_VIA,
				target.getStringExtra(Intent.EXTRA_TEXT));
	}

	private static void tap(CustomSignaturePreferenceActivity settings, int position) {
		shadowOf(settings.getListView()).performItemClick(position);
		// The click posts work, such as showing a preference's dialog, to the main looper; idling
		// runs it before the caller reads the screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps a text setting, types into its dialog and presses OK. */
	private static void type(CustomSignaturePreferenceActivity settings, int position, String text) {
		tap(settings, position);
		// The position indexes the settings list, so positions 1 to 3 must be the three text
		// preferences in this order; the item at a position is the `Preference` itself.
		EditTextPreference preference = (EditTextPreference) settings.getListView().getItemAtPosition(position);
		preference.getEditText().setText(text);
		((AlertDialog) preference.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets the OK click store the text and update the summary before the next row is
		// tapped or an assertion runs.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
