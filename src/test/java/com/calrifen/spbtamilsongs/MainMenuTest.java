/*
 * Tests the main screen's Rate it and Share menu items against Robolectric's package manager. With
 * activity checking on, starting an intent that no activity resolves fails. That failure is what
 * drives Rate it from the web page to its toast.
 */
package com.calrifen.spbtamilsongs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Jobs 13 and 14: the main menu's Rate it and Share. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
	/**
	 * Expected both as the rating intent's data and as the shared text.
	 */
	private static final String STORE_PAGE = "https://play.google.com/store/apps/details?id=com.calrifen.spbtamilsongs";
	private Activity main;

	@Before
	public void startMain() {
		ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main.getApplication()).checkActivities(true);
	}

	@Test
	public void rateItFallsBackToTheWebPageThenToastsAndRemembersTheRating() {
		// Registers an activity that answers only https VIEW intents, so the web store page is
		// what gets started.
		shadowOf(main.getPackageManager()).addActivityIfNotPresent(new ComponentName("store.web", "Browser"));
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("https");
		shadowOf(main.getPackageManager()).addIntentFilterForActivity(new ComponentName("store.web", "Browser"), web);
		shadowOf(main).clickMenuItem(R.id.rate_it);
		assertEquals(STORE_PAGE, shadowOf(main).getNextStartedActivity().getDataString());

		shadowOf(main.getPackageManager()).removeActivity(new ComponentName("store.web", "Browser"));
		// With that activity removed nothing resolves, so a toast appears. The rated preference is
		// still stored, as the string "true".
		shadowOf(main).clickMenuItem(R.id.rate_it);
		assertEquals(main.getString(R.string.error_no_google_play), ShadowToast.getTextOfLatestToast());
		assertEquals("true", PreferenceManager.getDefaultSharedPreferences(main).getString(AppUtil.APP_RATED, ""));
	}

	@Test
	public void shareOffersTheStoreLinkInAChooser() {
		// Checking is turned off so the chooser starts without any registered target.
		shadowOf(main.getApplication()).checkActivities(false);
		shadowOf(main).clickMenuItem(R.id.share);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(STORE_PAGE, send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(main.getString(R.string.share), send.getStringExtra(Intent.EXTRA_SUBJECT));
	}
}
