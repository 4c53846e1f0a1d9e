package com.calrifen.spbtamilsongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubserver.UrlMapServer;

import java.net.URL;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The start: plays the Android launcher and the user's finger, asserts nothing. Surefire runs it
 * only when named: mvn -q test -Dtest=Launcher -Dsteps="Film Songs;Eighties Hits;..." Each step
 * taps a text on the screen (the row or button that holds it), a view id's name (button_play), a
 * menu item id's name (rate_it, share, home), or is "back", or "wait" (one second passes).
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	private final PausedExecutorService background = new PausedExecutorService();
	private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
	private String lastToast;

	@Test
	public void run() throws Exception {
		// The stand-in server of the URL map and the geo-IP lookup, on the port that the settings name.
		URL address = new URL(RuntimeEnvironment.getApplication().getString(R.string.url_map_download_url));
		UrlMapServer server = new UrlMapServer(address.getPort(), Path.of("stubs/server"));
		try {
			walk();
		} finally {
			server.stop();
		}
	}

	private void walk() {
		// The host's media player prepares any address: a 3 s track, ready after half a second.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3000, 500));
		ShadowPausedAsyncTask.overrideExecutor(background);
		screens.push(Robolectric.buildActivity(MainActivity.class).setup());
		settle();
		print("start");
		for (String step : System.getProperty("steps", "").split(";")) {
			if (step.trim().isEmpty()) continue;
			perform(step.trim());
			settle();
			print(step.trim());
		}
	}

	private Activity top() {
		return screens.peek().get();
	}

	private void perform(String step) {
		Activity activity = top();
		Dialog dialog = ShadowDialog.getLatestDialog();
		View shown = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), step) : null;
		if (shown == null) shown = find(activity.getWindow().getDecorView(), step);
		if (step.equals("wait")) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		} else if (step.equals("back")) {
			activity.onBackPressed();
		} else if (shown != null) {
			clickable(shown).performClick();
		} else {
			int id = activity.getResources().getIdentifier(step, "id", activity.getPackageName());
			if (id == 0) id = activity.getResources().getIdentifier(step, "id", "android");
			View view = id == 0 ? null : activity.findViewById(id);
			if (view instanceof SeekBar) {
				// A tap on the seek bar's middle, as a user's finger would.
				SeekBar seekBar = (SeekBar) view;
				shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, seekBar.getMax() / 2, true);
			} else if (view != null) {
				view.performClick();
			} else if (id != 0) {
				shadowOf(activity).clickMenuItem(id);
			} else {
				System.out.println("(nothing on the screen answers to '" + step + "')");
			}
		}
	}

	/** Like Android: starts each activity of the app that was started, and drops finished ones. */
	private void settle() {
		boolean changed = true;
		while (changed) {
			shadowOf(Looper.getMainLooper()).idle();
			changed = background.runAll() > 0;
			Intent next = shadowOf(top()).getNextStartedActivity();
			if (next != null && next.getComponent() != null
					&& next.getComponent().getPackageName().equals(top().getPackageName())) {
				screens.peek().pause().stop();
				try {
					Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
					screens.push(Robolectric.buildActivity(type, next).setup());
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
				changed = true;
			} else if (next != null) {
				System.out.println("(started outside the app: " + next + ")");
			}
			if (top().isFinishing() && screens.size() > 1) {
				screens.pop().pause().stop().destroy();
				screens.peek().restart().resume();
				changed = true;
			}
		}
	}

	private void print(String step) {
		StringBuilder out = new StringBuilder("== after '" + step + "': " + top().getClass().getSimpleName()
				+ (top().isFinishing() ? " (finished)" : "") + "\n");
		texts(top().getWindow().getDecorView(), out);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			out.append("  dialog: ").append(dialog instanceof AlertDialog
					? shadowOf((AlertDialog) dialog).getMessage() : "").append('\n');
		}
		String toast = ShadowToast.getTextOfLatestToast();
		if (toast != null && !toast.equals(lastToast)) {
			out.append("  toast: ").append(toast).append('\n');
			lastToast = toast;
		}
		System.out.println(out);
	}

	private static void texts(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append("  ").append(((TextView) view).getText()).append('\n');
		} else if (view instanceof ImageButton) {
			out.append("  [").append(view.getContentDescription()).append(view.isEnabled() ? "" : ", disabled").append("]\n");
		} else if (view instanceof SeekBar) {
			out.append("  seek bar ").append(((SeekBar) view).getProgress()).append('/').append(((SeekBar) view).getMax()).append('\n');
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	/** The first shown text equal to the step, else the first that starts with it. */
	private static View find(View root, String text) {
		View exact = search(root, text, true);
		return exact != null ? exact : search(root, text, false);
	}

	private static View search(View view, String text, boolean exact) {
		if (view.getVisibility() != View.VISIBLE) return null;
		if (view instanceof TextView) {
			String shown = ((TextView) view).getText().toString().trim();
			if (exact ? shown.equals(text) : shown.startsWith(text)) return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = search(((ViewGroup) view).getChildAt(i), text, exact);
				if (found != null) return found;
			}
		}
		return null;
	}

	private static View clickable(View view) {
		View v = view;
		while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
			v = (View) v.getParent();
		}
		return v.hasOnClickListeners() ? v : view;
	}
}
