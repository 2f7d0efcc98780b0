/*
 * Drives the app under Robolectric as one long scripted run, keeping its own back stack of
 * ActivityControllers. open pauses and stops the top activity, then sets up the new one; back
 * destroys the top, hands its result to the one beneath, and restarts and resumes that one. Every
 * screen reached is captured through shot, whose counter prefixes the file names so they sort in
 * visit order. Waits go through TestHost, so queued work finishes before a screen is checked or
 * captured.
 */
package com.raltavel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.raltavel.activity.R;
import com.raltavel.data.DBAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.ArrayDeque;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The start command (see README): starts the manifest's launcher activity as a phone's launcher
 * would, follows the app from screen to screen and saves a screenshot of each one under
 * target/screens/. It plays the host (launcher, card, contacts provider) and, where the app waits
 * for a person, the person: through the intro, typing a name into My data, opening Share cards
 * once. Then it starts the app a second time, as a later run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	/**
	 * The head of the deque is the top of the stack; push, peek and pop all work there.
	 */
	private final ArrayDeque<ActivityController<? extends Activity>> mStack = new ArrayDeque<ActivityController<? extends Activity>>();
	/**
	 * Count of screenshots taken so far. shot pre-increments it, so the first file is numbered 01.
	 */
	private int mShots;

	@Test
	public void start() throws Exception {
		TestHost.setUp();

		// First run: splash, then the home screen, which opens the intro.
		Activity home = launch();
		IntentForResult intro = shadowOf(home).getNextStartedActivityForResult();
		Activity oob = open(intro.intent);
		ViewPager pager = (ViewPager) oob.findViewById(R.id.oob_viewpager);
		// Page 0 is already shown and captured by open. Pages 1 to 3 are shown without animation
		// and named from 1, so they become intro-page-2 to intro-page-4.
		for (int page = 1; page < 4; page++) {
			pager.setCurrentItem(page, false);
			shot(oob, "intro-page-" + (page + 1));
		}
		oob.findViewById(R.id.oob_start_button).performClick();
		// Passing the intro's request lets home receive the intro's result code and intent before
		// it resumes.
		back(intro);

		// With no data yet, My data opens, and at once its editor: the person types a name and saves.
		Activity myData = open(TestHost.nextStarted(home));
		IntentForResult edit = shadowOf(myData).getNextStartedActivityForResult();
		final Activity editor = open(edit.intent);
		((EditText) editor.findViewById(R.id.first_name_field)).setText("Ann");
		((EditText) editor.findViewById(R.id.last_name_field)).setText("Lee");
		shot(editor, "my-data-typed");
		TestHost.clickMenuItem(editor, 40005); // Save
		// The editor does not finish at once after Save, so the loop polls isFinishing.
		TestHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return editor.isFinishing();
			}
		});
		back(edit);
		shot(myData, "my-data");
		// My data was not started for a result, so nothing is delivered when it is left.
		back(null);

		// The drawer, and its Share cards: the first visit makes the default card.
		home.findViewById(R.id.actionBarLeft).performClick();
		shot(home, "drawer");
		home.findViewById(R.id.linearLayoutShareCards).performClick();
		final Activity cards = open(TestHost.nextStarted(home));
		// The default card appears only some time after the screen opens, so the wait polls the
		// database for any profile.
		TestHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return DBAdapter.getDbAdapter(cards).fetchAllProfiles().getCount() > 0;
			}
		});
		shot(cards, "share-cards");
		back(null);
		home.findViewById(R.id.actionBarLeft).performClick();
		shot(home, "home-with-card");
		// The stack is emptied so the later launch starts from nothing, as after the app was
		// closed.
		while (!mStack.isEmpty()) {
			back(null);
		}

		// A later run: splash, then the home screen with the card.
		launch();
	}

	/** Starts the launcher activity as a launcher does, and follows it to the next screen. */
	private Activity launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(context.getPackageName());
		List<ResolveInfo> launchers = context.getPackageManager().queryIntentActivities(main, 0);
		// The first activity answering MAIN/LAUNCHER in this package is the one started. An empty
		// list throws IndexOutOfBoundsException.
		main.setClassName(context, launchers.get(0).activityInfo.name);
		// Drains the start requests left by the first run, so nextStarted sees only the splash's
		// request.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
			// what the earlier run left unopened is gone with it
		}
		Activity splash = open(main);
		Intent next = TestHost.nextStarted(splash);
		// The splash leaves the stack before its follow-up opens, so going back from home ends the
		// app.
		back(null);
		return open(next);
	}

	/** The host starts the activity an intent names, over the one on top. */
	private Activity open(Intent intent) throws Exception {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		if (!mStack.isEmpty()) {
			mStack.peek().pause().stop();
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
		mStack.push(controller);
		shot(controller.get(), type.getSimpleName());
		return controller.get();
	}

	/** The top activity goes (or is gone); the one under it gets its result, if it asked for one, and comes back. */
	private void back(IntentForResult request) throws Exception {
		Activity top = mStack.pop().pause().stop().destroy().get();
		if (!mStack.isEmpty()) {
			ActivityController<? extends Activity> under = mStack.peek();
			if (request != null) {
				shadowOf(under.get()).receiveResult(request.intent, shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
			}
			under.restart().resume();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void shot(Activity activity, String name) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		TestHost.screenshot(activity, String.format("%02d-%s", ++mShots, name));
	}
}
