/*
 * Checks the URL map download that MainActivity starts at launch, with AsyncTask work held on a
 * paused executor so a test can inspect the progress dialog first, then run the background work
 * and drain the main looper to see the outcome. The static AppUtil maps are cleared before each
 * test, and a local HTTP server, listening on the port of url_map_download_url and serving a map
 * file and a geo-IP table, is stopped after each. Cases cover success, no server, a silent server,
 * a map that fails to decrypt, the country fallbacks and the encryption self-check.
 */
package com.calrifen.spbtamilsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;

import stubserver.UrlMapServer;

/** Jobs 9 and 16: the URL map download that MainActivity starts, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class UrlMapDownloadTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Queues submitted tasks and runs none until runAll is called.
	 */
	private final PausedExecutorService background = new PausedExecutorService();
	private UrlMapServer server;

	@Before
	public void holdBackTheDownload() {
		// Sends AsyncTask background work to the paused executor, so activity setup cannot finish
		// the download by itself.
		ShadowPausedAsyncTask.overrideExecutor(background);
		// These maps are static, so without clearing them one test's download result could satisfy
		// the next test's assertions.
		AppUtil.countryDomainMap = null;
		AppUtil.defaultDomainMap = null;
	}

	@After
	public void stopServer() {
		// The server is null in tests that never call serve, such as the no-server and
		// silent-server cases.
		if (server != null) server.stop();
	}

	private void serve(Path from) throws Exception {
		URL address = new URL(RuntimeEnvironment.getApplication().getString(R.string.url_map_download_url));
		// Only the port is taken from the URL; the server binds to the loopback address.
		server = new UrlMapServer(address.getPort(), from);
	}

	/** A server folder with the shipped URL map and a geo-IP table that knows no address. */
	private Path withoutCountry(String urlMap) throws Exception {
		Path root = folder.getRoot().toPath();
		Files.createDirectories(root.resolve("files"));
		Files.writeString(root.resolve("files/urlmap"), urlMap);
		Files.writeString(root.resolve("geoip.txt"), "10.0.0.0/8 FR\n");
		return root;
	}

	private static void startAndDownload(PausedExecutorService background) {
		// The order matters: setup queues the download, runAll runs its background part, and
		// idling the main looper delivers its result to the UI thread.
		Robolectric.buildActivity(MainActivity.class).setup();
		background.runAll();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startDownloadsTheMapAndTheCountryMapWins() throws Exception {
		serve(Path.of("stubs/server"));
		Robolectric.buildActivity(MainActivity.class).setup();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		// Checked before runAll, so this is the dialog shown while the download is still pending.
		assertEquals("Loading...", shadowOf((AlertDialog) progress).getMessage().toString());

		background.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(progress.isShowing());
		// The latest dialog is still the progress dialog, which proves no alert was opened on
		// success.
		assertSame(progress, ShadowDialog.getLatestDialog());
		assertEquals(Map.of("SONGS", "://in.songs.example/audio"), AppUtil.countryDomainMap);
		assertEquals(Map.of("SONGS", "://songs.example/audio"), AppUtil.defaultDomainMap);
		// Both maps hold SONGS, and the country map's value is the one returned.
		assertEquals("://in.songs.example/audio", AppUtil.getDomain("SONGS"));
	}

	@Test
	public void serverDownShowsTheAlert() {
		// No server was started, so the connection fails.
		startAndDownload(background);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals("Unable to connect to the internet. Audio player will not work.", shadowOf(alert).getMessage());
		assertNull(AppUtil.defaultDomainMap);
	}

	@Test
	public void silentServerTimesOutIntoTheAlert() throws Exception {
		URL address = new URL(RuntimeEnvironment.getApplication().getString(R.string.url_map_download_url));
		// Takes the connection and never answers. Should the download wait on, the socket is
		// closed after thirty seconds so that the test ends.
		ServerSocket silent = new ServerSocket(address.getPort());
		Thread closeLater = new Thread(() -> {
			try {
				Thread.sleep(30000);
				silent.close();
			} catch (Exception stopped) {
			}
		});
		long start = System.nanoTime();
		closeLater.start();
		startAndDownload(background);
		// Passes only if the download gave up by its own timeout, before the closing thread would
		// have freed it at thirty seconds.
		assertTrue(Duration.ofNanos(System.nanoTime() - start).getSeconds() < 30);
		closeLater.interrupt();
		// Closing here frees the port for later tests instead of waiting for the sleeping thread.
		silent.close();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void damagedMapLeavesTheMapsAsTheyWere() throws Exception {
		// This text was never produced by SecurityUtil.encrypt, so decryption of the downloaded
		// map fails.
		serve(withoutCountry("not what the app encrypted"));
		Map<String, String> before = Map.of("SONGS", "://before.example");
		AppUtil.defaultDomainMap = before;
		startAndDownload(background);
		// assertSame, not assertEquals, proves the field was never reassigned, not merely given an
		// equal map.
		assertSame(before, AppUtil.defaultDomainMap);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void withoutGeoIpTheNetworkCountryThenTheLocaleCountryIsUsed() throws Exception {
		String urlMap = SecurityUtil.encrypt("{\"DEFAULT\": {}, \"IN\": {\"SONGS\": \"://in.example\"}, \"US\": {\"SONGS\": \"://us.example\"}}");
		serve(withoutCountry(urlMap));
		Context app = RuntimeEnvironment.getApplication();
		// With no geo-IP country, the network ISO code "in" must select the map's "IN" entry.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("in");
		startAndDownload(background);
		assertEquals(Map.of("SONGS", "://in.example"), AppUtil.countryDomainMap);

		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("");
		// With the network code now empty, only the locale's US region is left to choose the
		// country.
		RuntimeEnvironment.setQualifiers("en-rUS");
		startAndDownload(background);
		assertEquals(Map.of("SONGS", "://us.example"), AppUtil.countryDomainMap);
	}

	@Test
	public void encryptionSelfCheckLogsSuccess() throws Exception {
		new URLMapDownloadTask().testDecryptAndEncrypt();
		// The self-check must log "success" as its third message under this tag.
		assertEquals("success", ShadowLog.getLogsForTag("ENCRYPTIONTEST").get(2).msg);
	}
}
