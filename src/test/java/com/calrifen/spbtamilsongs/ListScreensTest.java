/*
 * Robolectric tests of the main, content and song list screens. Each screen is built from the
 * intent the screen before it sends, then checked for its rows, header, thumbnails, the extras it
 * sends on, and closing by home and back. The row counts and texts come from the app's content
 * files. A paused executor holds back every AsyncTask, so no map download runs during these tests.
 */
package com.calrifen.spbtamilsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Jobs 1, 2, 3 and 15: the three list screens, each reached with the intent that the screen before sends. */
@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {

	@Before
	public void holdBackTheUrlMapDownload() {
		// PausedExecutorService keeps tasks until runAll, which these tests never call.
		ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
	}

	@Test
	public void mainListRowOpensContentWithItsTagAndName() {
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		LinearLayout rows = main.findViewById(R.id.main_layout);
		// The main list has two entries. The first row's tag and name go out as extras, with the
		// slide-right enter animation.
		assertEquals(2, rows.getChildCount());
		rows.getChildAt(0).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(ContentActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("film_songs", next.getStringExtra(AppUtil.CONTENT_TAG));
		assertEquals("Film Songs", next.getStringExtra(AppUtil.CONTENT_NAME));
		assertEquals(R.anim.slide_right_from, shadowOf(main).getPendingTransitionEnterAnimationResourceId());
	}

	@Test
	public void contentListsEachEntryOnceWithItsThumbnailAndOpensItsSongs() {
		Intent intent = new Intent().putExtra(AppUtil.CONTENT_TAG, "film_songs").putExtra(AppUtil.CONTENT_NAME, "Film Songs");
		Activity content = Robolectric.buildActivity(ContentActivity.class, intent).setup().get();
		assertEquals("Film Songs", ((TextView) content.findViewById(R.id.content_header_text)).getText().toString());
		LinearLayout rows = content.findViewById(R.id.content_layout);
		// Each entry appears once. The first row holds a thumbnail and a name, the second only a
		// name.
		assertEquals(2, rows.getChildCount());
		LinearLayout imageRow = (LinearLayout) rows.getChildAt(0);
		ImageView thumbnail = (ImageView) imageRow.getChildAt(0);
		assertEquals(R.drawable.thumb_eighties, shadowOf(thumbnail.getDrawable()).getCreatedFromResId());
		assertEquals("Eighties Hits", ((TextView) imageRow.getChildAt(1)).getText().toString());
		assertEquals("Nineties Hits", ((TextView) ((LinearLayout) rows.getChildAt(1)).getChildAt(0)).getText().toString());
		assertEquals(View.VISIBLE, content.findViewById(R.id.adView_content).getVisibility());
		assertEquals(View.GONE, content.findViewById(R.id.adViewTop_content).getVisibility());

		imageRow.performClick();
		Intent next = shadowOf(content).getNextStartedActivity();
		assertEquals(SubcontentActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("film_songs", next.getStringExtra(AppUtil.CONTENT_TAG));
		assertEquals("eighties", next.getStringExtra(AppUtil.SUBCONTENT_TAG));
		// The name sent on joins the thumbnail's drawable name and the display name with "~". The
		// song screen splits it back into header image and header text.
		assertEquals("thumb_eighties~Eighties Hits", next.getStringExtra(AppUtil.SUBCONTENT_NAME));
	}

	@Test
	public void songRowIsMarkedAndOpensTheDetailWithItsNameAndDetail() {
		Intent intent = new Intent().putExtra(AppUtil.CONTENT_TAG, "film_songs")
				.putExtra(AppUtil.SUBCONTENT_TAG, "eighties").putExtra(AppUtil.SUBCONTENT_NAME, "thumb_eighties~Eighties Hits");
		Activity songs = Robolectric.buildActivity(SubcontentActivity.class, intent).setup().get();
		ImageView headerImage = songs.findViewById(R.id.subcontent_header_image);
		assertEquals(R.drawable.thumb_eighties, shadowOf(headerImage.getDrawable()).getCreatedFromResId());
		assertEquals("Eighties Hits", ((TextView) songs.findViewById(R.id.subcontent_header_text)).getText().toString());
		LinearLayout rows = songs.findViewById(R.id.subcontent_layout);
		// Three song rows; the third one's detail holds two lyric lines and one track URL.
		assertEquals(3, rows.getChildCount());

		LinearLayout row = (LinearLayout) rows.getChildAt(2);
		row.performClick();
		TextView text = (TextView) row.getChildAt(0);
		// Tapping marks the row's text yellow before it opens the detail.
		assertEquals(songs.getResources().getColor(R.color.yellow), text.getCurrentTextColor());
		Intent next = shadowOf(songs).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("Morning Star (lyrics and track)", next.getStringExtra(AppUtil.SUBCONTENT_NAME));
		assertEquals("The morning star is bright|It lights the long road|http{{SONGS}}/eighties/Morning_Star.mp3",
				next.getStringExtra(AppUtil.CONTENTDETAIL_TAG));
	}

	@Test
	public void homeAndBackCloseEveryScreenWithTheSlideBack() {
		// One intent carries every extra any of the four screens reads, so the same intent builds
		// each of them.
		Intent intent = new Intent().putExtra(AppUtil.CONTENT_TAG, "film_songs").putExtra(AppUtil.CONTENT_NAME, "Film Songs")
				.putExtra(AppUtil.SUBCONTENT_TAG, "eighties").putExtra(AppUtil.SUBCONTENT_NAME, "Eighties Hits")
				.putExtra(AppUtil.CONTENTDETAIL_TAG, "A line");
		for (Class<? extends Activity> type : java.util.List.of(MainActivity.class, ContentActivity.class,
				SubcontentActivity.class, DetailActivity.class)) {
			Activity byHome = Robolectric.buildActivity(type, intent).setup().get();
			assertNotNull(byHome.getActionBar());
			// Each screen's action bar home item finishes it with the slide-left enter animation,
			// and back finishes it as well.
			assertTrue(shadowOf(byHome).clickMenuItem(android.R.id.home));
			assertTrue(type.getSimpleName(), byHome.isFinishing());
			assertEquals(R.anim.slide_left_from, shadowOf(byHome).getPendingTransitionEnterAnimationResourceId());

			Activity byBack = Robolectric.buildActivity(type, intent).setup().get();
			byBack.onBackPressed();
			assertTrue(byBack.isFinishing());
		}
	}
}
