package com.raltavel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.raltavel.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashOpensTheHomeScreenAfterTwoSeconds() throws Exception {
		ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
		Intent next = TestHost.nextStarted(splash);
		assertEquals(MainCardsActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void splashPausedAndResumedOpensTheHomeScreenOnce() throws Exception {
		ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().pause().resume().get();
		assertEquals(MainCardsActivity.class.getName(), TestHost.nextStarted(splash).getComponent().getClassName());
		// Long enough for a second two-second wait to end.
		Thread.sleep(2500);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(splash).getNextStartedActivity());
	}
}
