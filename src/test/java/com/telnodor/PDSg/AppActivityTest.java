/*
 * Exercises the services AppActivity offers the native game under Robolectric: the web page
 * helper, the loading and waiting overlays, and movie playback with subtitles. Each test builds a
 * fresh activity and idles the main looper so posted startup work has run. It then clears
 * ShadowLog, and the native calls checked through TestSupport.gameCalls are compared from that
 * point. The activity is paused, stopped and destroyed after every test.
 */
package com.telnodor.PDSg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** The game's start: what AppActivity carries out for the native game. */
@RunWith(RobolectricTestRunner.class)
public class AppActivityTest
{
	private ActivityController<AppActivity> controller;
	private AppActivity app;

	@Before
	public void start()
	{
		controller = Robolectric.buildActivity(AppActivity.class).setup();
		app = controller.get();
		// Startup posts work to the main looper, which must run before the log is cleared.
		ShadowLooper.idleMainLooper();
		ShadowLog.clear();
	}

	@After
	public void stop()
	{
		controller.pause().stop().destroy();
	}

	@Test
	public void externalPageOpensInItsOwnTask()
	{
		// OpenWeb posts to MainHandler, so the looper is idled. Mode 0 hands the URL to another
		// app as a view intent in a new task.
		app.Web.OpenWeb(app.MainHandler, 0, 0, "http://example.invalid/a", "");
		ShadowLooper.idleMainLooper();

		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("http://example.invalid/a", started.getDataString());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void inAppPageReportsOptionAndCloseOnBackKey()
	{
		// Mode 1 shows the page in an in-app dialog with the given title.
		app.Web.OpenWeb(app.MainHandler, 1, 101, "http://example.invalid/notice", "Notice");
		ShadowLooper.idleMainLooper();

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		WebView page = dialog.findViewById(R.id.web_view_content);
		assertEquals("http://example.invalid/notice", shadowOf(page).getLastLoadedUrl());
		assertEquals("Notice", ((TextView)dialog.findViewById(R.id.web_view_title_label)).getText().toString());
		// option 101 turns the title bar below the page
		ViewGroup root = dialog.findViewById(R.id.web_view_root_ll);
		// The page's parent is the root's first child, so the page sits above the title bar.
		assertEquals(page.getParent(), root.getChildAt(0));

		// Finishing the page load removes the progress bar from the dialog.
		shadowOf(page).getWebViewClient().onPageFinished(page, "http://example.invalid/notice");
		assertNull(dialog.findViewById(R.id.web_view_progress_bar));

		// Ticking the box shows the checked mark and is reported as option_on, event 5 of 2010.
		dialog.findViewById(R.id.web_view_check_box).performClick();
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.web_view_checked).getVisibility());

		// a back press with history goes back only; without history it closes
		shadowOf(page).pushEntryToHistory("http://example.invalid/notice");
		shadowOf(page).pushEntryToHistory("http://example.invalid/more");
		pressBack(dialog);
		assertTrue(dialog.isShowing());
		assertEquals(1, shadowOf(page).getGoBackInvocations());
		pressBack(dialog);
		assertEquals(Arrays.asList("CallNative_AppEvent(2010, 3, opened)", "CallNative_AppEvent(2010, 5, option_on)",
				"CallNative_AppEvent(2010, 4, closed)"), TestSupport.gameCalls());
		assertTrue(!dialog.isShowing() && !app.Web.IsOpened());
	}

	static void pressBack(Dialog dialog)
	{
		// A dialog acts on the back key at key up after a tracked down, so both events are sent.
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void pageWithoutCloseButtonIsClosedByTheGame()
	{
		// Mode 2 hides the close button and check box, so only the game's CloseWeb ends the page.
		// Opened and closed are still reported.
		app.Web.OpenWeb(app.MainHandler, 2, 0, "http://example.invalid/b", "");
		ShadowLooper.idleMainLooper();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(View.INVISIBLE, dialog.findViewById(R.id.web_view_close_btn).getVisibility());
		assertEquals(View.INVISIBLE, dialog.findViewById(R.id.web_view_check_box).getVisibility());

		app.Web.CloseWeb();
		assertEquals(Arrays.asList("CallNative_AppEvent(2010, 3, opened)", "CallNative_AppEvent(2010, 4, closed)"),
				TestSupport.gameCalls());
	}

	@Test
	public void loadingAndWaitingOverlaysComeAndGo()
	{
		// The first argument is the delay in ms: the loading overlay appears once 100 ms of looper
		// time pass.
		app.Progress.ShowLoading(100, 0, "");
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertEquals(View.VISIBLE, app.findViewById(R.id.progress_loading_view).getVisibility());
		app.Progress.HideLoading();
		// HideLoading does not remove the view at once; it is gone within 300 ms.
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		assertNull(app.findViewById(R.id.progress_loading_view));

		app.Progress.ShowWaiting(0, 5000, "");
		ShadowLooper.idleMainLooper();
		View spinner = app.findViewById(R.id.progress_waiting_view);
		// the 132 px spinner is scaled by the screen's width over the design width
		assertEquals((int)(132 * (float)app.ScreenSizeX / C.RESOLUTION_X), spinner.getLayoutParams().width);
		app.Progress.HideWaiting();
		ShadowLooper.idleMainLooper();
		assertNull(app.findViewById(R.id.progress_waiting_view));

		// hidden before the delay is up, neither overlay shows
		app.Progress.ShowLoading(100, 0, "");
		app.Progress.ShowWaiting(100, 5000, "");
		app.Progress.HideLoading();
		app.Progress.HideWaiting();
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		assertNull(app.findViewById(R.id.progress_loading_view));
		assertNull(app.findViewById(R.id.progress_waiting_view));
	}

	@Test
	public void moviePlaysWithSubtitlesAndReportsItsEnd() throws Exception
	{
		Files.write(new File(app.ExtraPath, "intro.mp4").toPath(), new byte[] { 0 });
		Files.write(new File(app.ExtraPath, "intro.srt").toPath(),
				"1\n00:00:01,000 --> 00:00:02,000\nHello\n\n2\n00:00:03,000 --> 00:00:04,000\nBye\n".getBytes("UTF-8"));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.ExtraPath + "/intro.mp4"), new ShadowMediaPlayer.MediaInfo(5000, 0));

		AppActivity.PlayMovie("intro", "intro");
		ShadowLooper.idleMainLooper();
		Intent started = shadowOf(app).getNextStartedActivity();
		// PlayMovie only starts an intent, so the movie activity is built from that intent by
		// hand.
		ActivityController<MovieActivity> movie = Robolectric.buildActivity(MovieActivity.class, started).setup();

		SurfaceView surface = movie.get().findViewById(R.id.movie_view_surface);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
		// The fake holder never creates a surface itself, so each callback is told directly.
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		// At 1.5 s of playback the first cue, Hello, is due.
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		TextView subtitle = movie.get().findViewById(R.id.movie_view_subtitle);
		TestSupport.waitUntil(() -> "Hello".equals(subtitle.getText().toString()));

		// left and come back: the polling ends with the surface, and the new surface's player goes on at 1.5 s
		movie.pause();
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceDestroyed(holder);
		Thread.sleep(100);
		ShadowLooper.idleMainLooper();
		Thread.sleep(700);
		assertTrue(!movie.get().SubtitleHandler.hasMessages(0));
		movie.resume();
		// The text is blanked so that Hello reappearing proves the new surface's player resumed
		// inside the first cue.
		subtitle.setText("");
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		TestSupport.waitUntil(() -> "Hello".equals(subtitle.getText().toString()));

		// A touch shows the skip button; pressing it finishes the movie.
		surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		TextView skip = movie.get().findViewById(R.id.movie_view_close_btn);
		assertEquals(View.VISIBLE, skip.getVisibility());
		skip.performClick();
		assertTrue(movie.get().isFinishing());

		movie.pause().stop().destroy();
		// Only the end of the movie reaches the game, as event 2020 with code 4 and empty text.
		assertEquals(Arrays.asList("CallNative_AppEvent(2020, 4, )"), TestSupport.gameCalls());
	}
}
