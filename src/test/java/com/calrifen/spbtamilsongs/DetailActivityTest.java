/*
 * Robolectric tests that open the detail screen with a name and a "|"-separated detail string.
 * They check its rows, player controls, playback, audio focus, the noisy-audio receiver and how
 * often the interstitial is shown. setUp queues background downloads in a list without running
 * them. It also gives every media source a 3000 ms length that prepares 500 ms after the request,
 * fixes the domain maps and resets the activity's two static ad counters by reflection. Tests
 * advance the main looper with pass, so preparation and completion callbacks fire at known times.
 */
package com.calrifen.spbtamilsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Jobs 4 to 8 and 10 to 12: DetailActivity started with the intent that SubcontentActivity sends. */
@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {
	/**
	 * Three tracks split by "|"; the third part carries a "name=" part, then a space, then its
	 * URL. Each URL holds the {{SONGS}} placeholder that the domain maps fill.
	 */
	private static final String TRACKS = "http{{SONGS}}/eighties/Evening_Breeze_128kbps.mp3"
			+ "|http{{SONGS}}/eighties/Moon%20Light_Song.mp3|name=rain%20Dance http{{SONGS}}/eighties/track3.mp3";
	/**
	 * AsyncTasks land here unrun, so a test can count map downloads without any network.
	 */
	private final List<Runnable> downloads = new ArrayList<>();
	/**
	 * Incremented by the overridden show of the interstitial installed in setUp.
	 */
	private int adsShown;

	@Before
	public void setUp() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(downloads::add);
		// Every source lasts 3000 ms and becomes prepared 500 ms after the request. This is why
		// tests pass 600 ms before they expect playback.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3000, 500));
		// A null country map makes the screen fall back to the default map, whose SONGS entry
		// replaces the placeholder.
		AppUtil.countryDomainMap = null;
		AppUtil.defaultDomainMap = Map.of("SONGS", "://songs.example/audio");
		// Static counters keep their values between tests in one JVM, so both are zeroed here.
		// Without this, when ads appear would depend on the order the tests run in.
		setStatic(DetailActivity.class, "interstitialAdLoadingByPageViewCount", 0);
		setStatic(DetailActivity.class, "interstitialAdLoadingByClickCount", 0);
		// The interstitial that SubcontentActivity would set up, counting how often it is shown.
		Context app = RuntimeEnvironment.getApplication();
		// An anonymous subclass that counts show calls before delegating, so ad tests can assert
		// how often the screen displayed it.
		setStatic(AppUtil.class, "interstitialAdForDetailView", new PublisherInterstitialAd(app) {
			@Override
			public void show() {
				adsShown++;
				super.show();
			}
		});
	}

	/**
	 * Writes a static field by its declared name, bypassing access checks. It throws
	 * NoSuchFieldException if the class declares no such field.
	 */
	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		java.lang.reflect.Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/**
	 * setup() takes the activity through create, start and resume with the two extras the song
	 * list would send.
	 */
	private static DetailActivity open(String name, String detail) {
		Intent intent = new Intent().putExtra("subcontent_name", name).putExtra("contentdetail_tag", detail);
		return Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
	}

	/**
	 * Moves the paused main looper's clock forward and runs every task due by then, which fires
	 * delayed player callbacks.
	 */
	private static void pass(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static String text(DetailActivity detail, int id) {
		return ((TextView) detail.findViewById(id)).getText().toString();
	}

	/**
	 * Text of the detail container's child at the given index; the child must be a TextView or the
	 * cast throws.
	 */
	private static String row(DetailActivity detail, int index) {
		return ((TextView) ((LinearLayout) detail.findViewById(R.id.detail_layout)).getChildAt(index)).getText().toString();
	}

	/**
	 * The ABOVE rule of the scroll view's layout params is the id of the view the list sits on top
	 * of: the bottom ad when the player is hidden, the media message when it shows.
	 */
	private static int aboveOfList(DetailActivity detail) {
		View list = detail.findViewById(R.id.scroll_view);
		return ((RelativeLayout.LayoutParams) list.getLayoutParams()).getRules()[RelativeLayout.ABOVE];
	}

	/**
	 * Needs a non-null player, so it applies only to detail strings that hold a track.
	 */
	private static DataSource playing(DetailActivity detail) {
		return shadowOf(detail.getMediaPlayer()).getDataSource();
	}

	@Test
	public void textDetailShowsEachPartAsARowWithThePlayerHidden() {
		DetailActivity detail = open("Evening Breeze (lyrics)", "First line|Second line|Third line");
		// None of the three parts is a URL, so each becomes one row.
		assertEquals(3, ((LinearLayout) detail.findViewById(R.id.detail_layout)).getChildCount());
		assertEquals("Second line", row(detail, 1));
		assertEquals(View.GONE, detail.findViewById(R.id.button_play).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.textMediaMessage).getVisibility());
		// With no tracks the list sits directly above the bottom ad, and no player is created.
		assertEquals(R.id.adView_detail, aboveOfList(detail));
		assertNull(detail.getMediaPlayer());
	}

	@Test
	public void allTracksAreNamedRowsAndATappedRowPlaysHighlighted() {
		DetailActivity detail = open("Eighties Hits (tracks)", TRACKS);
		// File name less the strip regex, URL-decoded; a "name=" part; capitalised and numbered.
		assertEquals("1. Evening Breeze", row(detail, 0));
		// "▶" marks every row except the one loaded, so rows 2 and 3 carry it while row 1 plays.
		assertEquals("2. Moon Light Song ▶", row(detail, 1));
		assertEquals("3. Rain Dance ▶", row(detail, 2));
		// Loading starts on the first track at once, with the placeholder replaced by the default
		// map's value.
		assertEquals(DataSource.toDataSource("http://songs.example/audio/eighties/Evening_Breeze_128kbps.mp3"), playing(detail));
		// 600 ms passes the 500 ms preparation, so playback has begun.
		pass(600);
		assertTrue(detail.getMediaPlayer().isPlaying());

		TextView third = (TextView) ((LinearLayout) detail.findViewById(R.id.detail_layout)).getChildAt(2);
		// Tapping row 3 swaps the markers: the tapped row loses "▶", row 1 gains it, and the
		// tapped row gets the selected background.
		third.performClick();
		assertEquals("3. Rain Dance", row(detail, 2));
		assertEquals("1. Evening Breeze ▶", row(detail, 0));
		assertEquals(R.drawable.back_detail_selected, shadowOf(third.getBackground()).getCreatedFromResId());
		assertEquals(DataSource.toDataSource("http://songs.example/audio/eighties/track3.mp3"), playing(detail));
		// The message says Loading until the new source prepares, and Playing once another 600 ms
		// has passed.
		assertEquals("Loading.. 3. Rain Dance", text(detail, R.id.textMediaMessage).trim());
		pass(600);
		assertEquals("Playing.. 3. Rain Dance", text(detail, R.id.textMediaMessage).trim());
	}

	@Test
	public void textWithOneTrailingTrackPlaysItThroughThePlayerAlone() {
		DetailActivity detail = open("Morning Star", "First line|Second line|http{{SONGS}}/eighties/Morning_Star.mp3");
		// The trailing URL becomes the player's track, not a row, so two text parts give two rows.
		assertEquals(2, ((LinearLayout) detail.findViewById(R.id.detail_layout)).getChildCount());
		assertEquals("Second line", row(detail, 1));
		// With the player shown, the list sits above the media message instead of the ad.
		assertEquals(R.id.textMediaMessage, aboveOfList(detail));
		// With a single track, both step buttons stay disabled.
		assertFalse(detail.findViewById(R.id.button_prev).isEnabled());
		assertFalse(detail.findViewById(R.id.button_next).isEnabled());
		pass(600);
		assertEquals("Playing.. 1. Morning Star", text(detail, R.id.textMediaMessage).trim());
	}

	@Test
	public void playerPausesPlaysSeeksAndStepsThroughTheTracks() {
		DetailActivity detail = open("Eighties Hits (tracks)", TRACKS);
		// Before preparation the first track shows Loading, and prev is disabled because nothing
		// comes before it.
		assertEquals("Loading.. 1. Evening Breeze", text(detail, R.id.textMediaMessage).trim());
		assertFalse(detail.findViewById(R.id.button_prev).isEnabled());
		assertTrue(detail.findViewById(R.id.button_next).isEnabled());
		pass(600);
		// 3000 ms shown as minutes and seconds is "0:03".
		assertEquals("0:03", text(detail, R.id.textTotalDuration));
		assertEquals(detail.getResources().getColor(R.color.green),
				((TextView) detail.findViewById(R.id.textMediaMessage)).getCurrentTextColor());

		detail.findViewById(R.id.button_pause).performClick();
		assertFalse(detail.getMediaPlayer().isPlaying());
		assertEquals("Paused.. 1. Evening Breeze", text(detail, R.id.textMediaMessage).trim());
		assertTrue(detail.findViewById(R.id.button_play).isEnabled());
		detail.findViewById(R.id.button_play).performClick();
		assertTrue(detail.getMediaPlayer().isPlaying());

		SeekBar seekBar = detail.findViewById(R.id.seekBar);
		// Calls the listener as a user drag (fromUser true) to 2000 ms; pass(0) runs anything the
		// seek posted, so the position then reads 2000.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		pass(0);
		assertEquals(2000, detail.getMediaPlayer().getCurrentPosition());

		// Moving to the middle track enables both step buttons.
		detail.findViewById(R.id.button_next).performClick();
		assertEquals("Loading.. 2. Moon Light Song", text(detail, R.id.textMediaMessage).trim());
		assertTrue(detail.findViewById(R.id.button_prev).isEnabled());
		assertTrue(detail.findViewById(R.id.button_next).isEnabled());
		// The second track prepares, plays its three seconds and hands on to the last one.
		pass(3600);
		assertEquals(DataSource.toDataSource("http://songs.example/audio/eighties/track3.mp3"), playing(detail));
		assertTrue(detail.findViewById(R.id.button_prev).isEnabled());
		// On the last track next is disabled. Prev returns to track two, whose URL keeps its "%20"
		// undecoded, unlike its row name.
		assertFalse(detail.findViewById(R.id.button_next).isEnabled());
		detail.findViewById(R.id.button_prev).performClick();
		assertEquals(DataSource.toDataSource("http://songs.example/audio/eighties/Moon%20Light_Song.mp3"), playing(detail));
	}

	@Test
	public void trackHostComesFromTheCountryMapThenDefaultElseTheMapIsAskedForOnce() {
		// A country map entry takes precedence over the default map.
		AppUtil.countryDomainMap = Map.of("SONGS", "://near.example/audio");
		DetailActivity detail = open("Morning Star", "http{{SONGS}}/eighties/Morning_Star.mp3");
		assertEquals(DataSource.toDataSource("http://near.example/audio/eighties/Morning_Star.mp3"), playing(detail));
		// A map was found, so no download was queued.
		assertTrue(downloads.isEmpty());

		AppUtil.countryDomainMap = null;
		AppUtil.defaultDomainMap = null;
		detail = open("Eighties Hits (tracks)", TRACKS);
		// With both maps null the track still loads, through a fallback host.
		assertEquals(DataSource.toDataSource("http://unknown.domain/eighties/Evening_Breeze_128kbps.mp3"), playing(detail));
		detail.findViewById(R.id.button_next).performClick();
		// Only one download is queued in total across the second screen's first load and its
		// next-track load.
		assertEquals(1, downloads.size());
	}

	@Test
	public void audioFocusLossPausesAndGainResumesUnlessPausedByHand() {
		DetailActivity detail = open("Eighties Hits (tracks)", TRACKS);
		pass(600);
		AudioManager audio = (AudioManager) detail.getSystemService(Context.AUDIO_SERVICE);
		// The listener the screen gave in its latest focus request.
		AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		// A duckable transient loss lowers both channel volumes below full.
		assertTrue(shadowOf(detail.getMediaPlayer()).getLeftVolume() < 1f);
		assertTrue(shadowOf(detail.getMediaPlayer()).getRightVolume() < 1f);
		// A permanent loss pauses; a later gain resumes and restores full volume.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertFalse(detail.getMediaPlayer().isPlaying());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(detail.getMediaPlayer().isPlaying());
		assertEquals(1f, shadowOf(detail.getMediaPlayer()).getLeftVolume(), 0f);

		detail.findViewById(R.id.button_pause).performClick();
		// After a pause by hand, regaining focus does not resume.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertFalse(detail.getMediaPlayer().isPlaying());

		// Focus denied: the loaded track waits, and the screen goes on answering. Should the screen
		// wait for focus instead, focus is granted after ten seconds so that the test ends.
		shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
		Thread grantLater = new Thread(() -> {
			try {
				Thread.sleep(10000);
				shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
			} catch (InterruptedException stopped) {
			}
		});
		grantLater.start();
		detail = open("Morning Star", "http{{SONGS}}/eighties/Morning_Star.mp3");
		pass(600);
		// Interrupting ends the sleep early, so the thread does not change later focus responses.
		grantLater.interrupt();
		assertFalse(detail.getMediaPlayer().isPlaying());
		// With focus denied, the prepared track stays at Loaded rather than Playing.
		assertEquals("Loaded.. 1. Morning Star", text(detail, R.id.textMediaMessage).trim());
	}

	@Test
	public void unpluggedHeadphonesPauseWhileATrackLives() {
		Intent intent = new Intent().putExtra("subcontent_name", "Eighties Hits (tracks)").putExtra("contentdetail_tag", TRACKS);
		ActivityController<DetailActivity> screen = Robolectric.buildActivity(DetailActivity.class, intent).setup();
		DetailActivity detail = screen.get();
		Intent noisy = new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
		pass(600);
		detail.findViewById(R.id.button_next).performClick();
		// Once the next track is loading, exactly one receiver listens for the noisy intent.
		assertEquals(1, shadowOf(detail.getApplication()).getReceiversForIntent(noisy).size());
		pass(600);
		detail.sendBroadcast(noisy);
		// The broadcast is delivered on the main looper, so pass(0) runs the receiver, which
		// pauses the track.
		pass(0);
		assertFalse(detail.getMediaPlayer().isPlaying());
		assertEquals("Paused.. 2. Moon Light Song", text(detail, R.id.textMediaMessage).trim());

		screen.pause().stop().destroy();
		// Tearing the screen down unregisters the receiver.
		assertFalse(shadowOf(detail.getApplication()).hasReceiverForIntent(noisy));
	}

	@Test
	public void interstitialShowsOnEverySecondAudioPageAndThirdTrackChangeThenPlays() {
		DetailActivity detail = open("Morning Star", "http{{SONGS}}/eighties/Morning_Star.mp3");
		// An audio page shows the bottom ad and hides the top one.
		assertEquals(View.VISIBLE, detail.findViewById(R.id.adView_detail).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.adViewTop_detail).getVisibility());
		AppUtil.requestNewInterstitialForDetailView();
		pass(600);
		// The first audio page shows nothing even with an ad requested.
		assertEquals(0, adsShown);

		detail = open("Eighties Hits (tracks)", TRACKS);
		pass(600);
		// The second audio page shows it once, and playback still starts afterwards.
		assertEquals(1, adsShown);
		assertTrue(detail.getMediaPlayer().isPlaying());

		detail.findViewById(R.id.button_next).performClick();
		pass(600);
		detail.findViewById(R.id.button_next).performClick();
		pass(600);
		// Two next taps are track changes one and two, so no ad yet.
		assertEquals(1, adsShown);
		detail.findViewById(R.id.button_prev).performClick();
		pass(600);
		// The prev tap is the third change and shows the ad again; playback continues after it.
		assertEquals(2, adsShown);
		assertTrue(detail.getMediaPlayer().isPlaying());
	}

	@Test
	public void pageViewCountStepsBackWhileNoAdIsLoaded() {
		open("Morning Star", "http{{SONGS}}/eighties/Morning_Star.mp3");
		pass(600);
		DetailActivity second = open("Morning Star", "http{{SONGS}}/eighties/Morning_Star.mp3");
		pass(600);
		// Two pages with no ad loaded show nothing, yet the count is held back rather than passed.
		// Worked count: page 1 gives 1, no show; page 2 gives 2 but no ad is loaded, so it steps
		// back to 1.
		assertEquals(0, adsShown);
		assertTrue(second.getMediaPlayer().isPlaying());

		AppUtil.requestNewInterstitialForDetailView();
		open("Morning Star", "http{{SONGS}}/eighties/Morning_Star.mp3");
		pass(600);
		// Page 3 brings the count back to 2, so the now-requested ad shows. Had the count not
		// stepped back, it would be 3 and nothing would show.
		assertEquals(1, adsShown);
	}
}
