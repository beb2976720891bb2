/*
 * Drives CpActivity under Robolectric against a local HTTP server whose URL is written into the
 * app's manifest metadata before each test, so the screen's promotion list request reaches that
 * server. Each test seeds server pages, and sometimes the internal cache file, then calls start().
 * start() waits until the activity either finishes or shows a CpPromotionLayout. The test then
 * checks the result code, the reward intent extras and what was written back to the cache. JSON
 * entries come from TagcpTest.entry, so they have the shape that file describes.
 */
package com.evtato.tagcp;

import static com.evtato.tagcp.TagcpTest.entry;
import static com.evtato.tagcp.TagcpTest.find;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evtato.tagcp.common.InternalStorage;
import com.evtato.tagcp.test.TAMainActivity;
import com.evtato.tagcp.ui.CpPromotionLayout;
import com.telnodor.PDSg.R;
import com.telnodor.PDSg.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

/** CpActivity against a local promotion server. */
@RunWith(RobolectricTestRunner.class)
public class PromotionTest {
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Computed once per test instance in the same yyyyMMdd form the KEY_TODAY_NOT_SHOW field
	 * holds, so the hide-for-today test can both seed the flag and expect it back.
	 */
	final String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
	TestSupport.Server server;
	ActivityController<CpActivity> screen;

	@Before
	public void setUp() throws Exception {
		// A fresh server per test; its URL must be in the metadata before start() builds the
		// activity, since the activity reads the server address from there.
		server = new TestSupport.Server();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData.putString("com.evtato.tagcp.sdk.ServerUrl", server.url());
	}

	@After
	public void tearDown() {
		// Runs even for tests that never register a page, since setUp always creates a server.
		server.close();
	}

	/** Starts the promotion screen as the caller's startActivityForResult asked for it. */
	void start(Intent intent) throws Exception {
		// setup() takes the activity through create, start and resume. The screen reaches one of
		// its two end states only after the server has answered, so the wait polls for either a
		// finishing activity or a shown layout.
		screen = Robolectric.buildActivity(CpActivity.class, intent).setup();
		TestSupport.waitUntil(() -> screen.get().isFinishing() || shown() != null);
	}

	/**
	 * Extras a caller would pass. Its serverId s1 shows up later as the shown product's server id,
	 * while the first test uses the test screen's own values instead.
	 */
	Intent caller() {
		return new Intent().putExtra("userKey", "u1").putExtra("serverId", "s1").putExtra("characterId", "c1")
				.putExtra("characterLv", "5").putExtra("vipLevel", "0");
	}

	/**
	 * Returns null until the promotion layout is attached, which is what start() waits on.
	 */
	CpPromotionLayout shown() {
		return find(screen.get().findViewById(android.R.id.content), CpPromotionLayout.class, null);
	}

	@Test
	public void promotionFromTestScreenEndsWithRewardAfterLink() throws Exception {
		// One promotion with every flag false, so it is shown and its page is downloaded.
		server.page("/promotion.json", "[" + entry("p1", "P", "false", "false", "false") + "]");
		server.page("/p1.html", "<p>promotion</p>");
		TAMainActivity main = Robolectric.buildActivity(TAMainActivity.class).setup().get();
		main.findViewById(R.id.button_main_marketing_show_marketing).performClick();
		start(shadowOf(main).getNextStartedActivityForResult().intent);

		// The query carries the test screen's own values, not those of caller().
		assertEquals("GET /promotion.json?cid=PDSG_APP&uid=TESTUSERKEY01&serverID=KOREA&charID=character_01&charLv=01&vipLv=0",
				server.requests.get(0));
		// The page is copied into the files directory under its promotion id.
		assertEquals("<p>promotion</p>", Files.readString(new File(app.getFilesDir(), "p1.html").toPath()));
		WebView page = find(shown(), WebView.class, null);
		// The local copy is loaded through a file URL with the same query appended.
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("file://" + app.getFilesDir() + "/p1.html?cid=PDSG_APP&uid="));
		assertFalse(page.getSettings().getAllowFileAccessFromFileURLs());

		// A tapped outside link, then a pause and resume as if the user came back from it. The
		// reward is only delivered after that return. Its item gem_p1 follows entry's gem_ + id
		// pattern.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://store.example/app");
		screen.pause().resume();
		assertEquals(CpManager.PROMOTION_ACTIVITY_FINISH, shadowOf(screen.get()).getResultCode());
		Intent reward = shadowOf(screen.get()).getResultIntent();
		assertEquals("p1", reward.getStringExtra(CpManager.PROMOTION_INTENT_REWARD_PROMOTION_ID));
		assertEquals("gem_p1", reward.getStringExtra(CpManager.PROMOTION_INTENT_REWARD_ITEM));
		assertEquals("KOREA", reward.getStringExtra(CpManager.PROMOTION_INTENT_REWARD_SERVER_ID));
		assertEquals("character_01", reward.getStringExtra(CpManager.PROMOTION_INTENT_REWARD_CHARACTER_ID));
	}

	@Test
	public void cachedFlagsCarryOverAndFirstOwedRewardEndsAtOnce() throws Exception {
		// The cache marks all three as already tried. a is type N, and b's reward was already
		// tried, so c is the first owed reward. The string replace swaps c's server and character
		// ids to ASIA and mage7. The server's list says false for everything, so the reward proves
		// the cached flags and ids win.
		InternalStorage.setCacheFile(app, "[" + entry("a", "N", "true", "false", "false") + ","
				+ entry("b", "P", "true", "true", "false") + "," + entry("c", "p", "true", "false", "false")
				.replace("\"0\",\"KEY_CHARACTER_ID\":\"0\"", "\"ASIA\",\"KEY_CHARACTER_ID\":\"mage7\"") + "]");
		server.page("/promotion.json", "[" + entry("a", "N", "false", "false", "false") + ","
				+ entry("b", "P", "false", "false", "false") + "," + entry("c", "p", "false", "false", "false") + "]");
		start(caller());
		Intent reward = shadowOf(screen.get()).getResultIntent();
		assertEquals("c", reward.getStringExtra(CpManager.PROMOTION_INTENT_REWARD_PROMOTION_ID));
		assertEquals("ASIA", reward.getStringExtra(CpManager.PROMOTION_INTENT_REWARD_SERVER_ID));
		assertEquals("mage7", reward.getStringExtra(CpManager.PROMOTION_INTENT_REWARD_CHARACTER_ID));
		// The screen ends at once, so no page is downloaded after the list request.
		assertEquals(1, server.requests.size());
	}

	@Test
	public void hiddenTodayIsSkippedAndTickedCloseHidesLast() throws Exception {
		// t1 is hidden for today in the cache, so t2 is the one shown even though it is type N.
		InternalStorage.setCacheFile(app, "[" + entry("t1", "P", "false", "false", today) + "]");
		server.page("/promotion.json", "[" + entry("t1", "P", "false", "false", "false") + ","
				+ entry("t2", "N", "false", "false", "false") + "]");
		server.page("/t1.html", "t1");
		server.page("/t2.html", "t2");
		start(caller());
		assertEquals("t2", shown().getProduct().getPromotionId());
		assertEquals("s1", shown().getProduct().getServerId());
		// a link that no installed app opens leaves the screen as it is
		shadowOf(app).checkActivities(true);
		WebView page = find(shown(), WebView.class, null);
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "nothing://x"));

		// Ticking the box before the X close hides the shown entry for today too.
		find(shown(), CheckBox.class, null).setChecked(true);
		find(shown(), TextView.class, "X").performClick();
		assertTrue(screen.get().isFinishing());
		assertEquals(CpManager.PROMOTION_ACTIVITY_FINISH, shadowOf(screen.get()).getResultCode());
		// Closing with X gives the finish code but no reward intent.
		assertNull(shadowOf(screen.get()).getResultIntent());
		String cache = InternalStorage.getCacheFile(app);
		assertTrue(cache.contains("\"KEY_PROMOTION_ID\":\"t2\",\"KEY_TYPE\":\"N\""));
		// Splitting on the field and subtracting one counts its occurrences: both t1 and t2 now
		// carry today, and both have their HTML marked downloaded.
		assertEquals(2, cache.split("\"KEY_TODAY_NOT_SHOW\":\"" + today).length - 1);
		assertEquals(2, cache.split("\"KEY_DOWNLOAD_HTML\":\"true\"").length - 1);
	}

	@Test
	public void failedListRequestEndsWithoutReward() throws Exception {
		// No page is registered, so the list request fails and the screen finishes with no reward
		// intent.
		start(caller());
		assertEquals(CpManager.PROMOTION_ACTIVITY_FINISH, shadowOf(screen.get()).getResultCode());
		assertNull(shadowOf(screen.get()).getResultIntent());
	}
}
