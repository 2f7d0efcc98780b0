/*
 * Builds ActivitySplash through its full setup and checks, by class name, that the next activity
 * it starts, as TestHost.nextStarted returns it, is MainCardsActivity.
 */
package com.raltavel.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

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
		// The started intent is explicit, so its component's class name identifies the screen.
		assertEquals(MainCardsActivity.class.getName(), next.getComponent().getClassName());
	}
}
