/*
 * Tests the TAMainActivity test screen's buttons and dialogs, the Unity plugin's trace calls, the
 * reward completion step and InstallReferrerReceiver under Robolectric. The static helpers find,
 * entry, click and tracking are shared with PromotionTest. setUp empties the CpPromotionManager
 * singleton's lists so one test's promotions cannot leak into the next. It also fixes ANDROID_ID
 * to aid1, the last value of every tracking line. Tracking calls are read back from Robolectric's
 * log under the tag TATracking.
 */
package com.evtato.tagcp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.evtato.tagcp.common.InternalStorage;
import com.evtato.tagcp.common.Util;
import com.evtato.tagcp.data.CpPromotionManager;
import com.evtato.tagcp.test.TAMainActivity;
import com.evtato.unity.TAUnityPlugin;
import com.telnodor.PDSg.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The test screen's own buttons, its dialogs, the reward completion and the install-referrer receiver. */
@RunWith(RobolectricTestRunner.class)
public class TagcpTest {
	final Application app = RuntimeEnvironment.getApplication();
	TAMainActivity main;

	/** The first view of the type under v (with the text, if given). */
	static <T extends View> T find(View v, Class<T> type, String text) {
		// Depth-first search in layout order: the view itself is tested before its children, so
		// the first match in that order wins. A text filter casts to TextView, so it only works
		// with TextView types. Returns null when nothing matches.
		if (type.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString())))
			return type.cast(v);
		// The instanceof check comes before the cast, so a leaf view ends the loop without
		// iterating.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), type, text);
			if (found != null)
				return found;
		}
		return null;
	}

	/** One promotion entry in the form CpPromotionProduct.setJson reads. */
	static String entry(String id, String type, String tryMarketting, String tryReward, String todayNotShow) {
		// The template is written with single quotes that become double quotes after formatting.
		// %1$s reuses the id, so entry("p1", ...) gives the reward item gem_p1. Server and
		// character ids are always "0", which PromotionTest swaps by string replacement, and
		// KEY_DOWNLOAD_HTML always starts false. Any single quote inside an argument is turned
		// into a double quote as well.
		return String.format("{'KEY_PROMOTION_ID':'%s','KEY_TYPE':'%s','KEY_PACKAGE_NAME':'','KEY_MARKETTING_URL':'',"
				+ "'KEY_OPEN_TIME':'','KEY_CLOSE_TIME':'','KEY_UPDATE_TIME':'','KEY_TRY_MARKETTING':'%s','KEY_TRY_REWARD':'%s',"
				+ "'KEY_TODAY_NOT_SHOW':'%s','KEY_REWARD_ITEM':'gem_%1$s','KEY_REWARD_COUNT':'1','KEY_DOWNLOAD_HTML':'false',"
				+ "'KEY_SERVER_ID':'0','KEY_CHARACTER_ID':'0'}", id, type, tryMarketting, tryReward, todayNotShow).replace('\'', '"');
	}

	static void click(Dialog dialog, String text) {
		find(dialog.getWindow().getDecorView(), TextView.class, text).performClick();
	}

	/**
	 * Messages are returned in the order they were logged.
	 */
	static List<String> tracking() {
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TATracking"))
			lines.add(item.msg);
		return lines;
	}

	@Before
	public void setUp() {
		// The manager is a singleton that outlives each test in the same process.
		CpPromotionManager.getInstance().removePromotionList();
		CpPromotionManager.getInstance().removeEventList();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "aid1");
	}

	void startScreen() {
		main = Robolectric.buildActivity(TAMainActivity.class).setup().get();
	}

	String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	@Test
	public void testScreenShowsLabelsLogAndTracking() throws Exception {
		// The log is cleared and the referrer stored before the screen is built. This makes
		// onCreate's entry the first log line and gives traceCharacter a referrer to report.
		Util.clearLog(app);
		InternalStorage.setReferrer(app, "utm_source=r1");
		startScreen();
		assertEquals("TAGSDK version : 2.6.6 (2015-12-02 15:00:00)", text(R.id.text_main_version));
		assertEquals("Application ID : PDSG_APP", text(R.id.text_main_application_id));
		assertEquals("Staging Server...", text(R.id.text_main_server));

		main.findViewById(R.id.button_main_marketing_list).performClick();
		assertTrue(text(R.id.text_main_result).startsWith(">> onCreate\n"));
		assertTrue(text(R.id.text_main_result).endsWith("\n++ button_main_marketing_list"));
		// On this screen the promotion button clears the log, as the next two checks show.
		main.findViewById(R.id.button_main_marketing_promotion).performClick();
		assertEquals("Log Clear...", text(R.id.text_main_result));
		assertEquals("", Util.getLog(app));

		main.findViewById(R.id.button_tracking_tracking_install).performClick();
		main.findViewById(R.id.button_tracking_tracking_character).performClick();
		// Both lines end in aid1 from setUp. Only the character trace carries the stored referrer
		// utm_source=r1.
		assertEquals(List.of("traceInstall(PDSG_APP, TEST_APP_CODE, null, aid1)",
				"traceCharacter(PDSG_APP, TESTUSERKEY01, utm_source=r1, aid1, server_01, character_01, 34, 2)"), tracking());
	}

	@Test
	public void unityTraceCallsLogTheirNames() {
		Util.clearLog(app);
		// Each call appends a ">> name" line, joined by newlines without a trailing one.
		TAUnityPlugin.traceInstall();
		TAUnityPlugin.traceLogin();
		TAUnityPlugin.traceCharacter();
		TAUnityPlugin.tracePurchase();
		assertEquals(">> traceInstall\n>> traceLogin\n>> traceCharacter\n>> tracePurchase", Util.getLog(app));
	}

	@Test
	public void exitPopupCancelStaysOkFinishes() {
		startScreen();
		// The popup can be opened from the button or the back key. Cancel only dismisses it, while
		// OK also finishes the activity.
		main.findViewById(R.id.button_main_marketing_show_exit_popup).performClick();
		Dialog popup = ShadowDialog.getLatestDialog();
		assertNotNull(find(popup.getWindow().getDecorView(), TextView.class, "Do you want to exit the game?"));
		click(popup, "Cancel");
		assertFalse(popup.isShowing());
		assertFalse(main.isFinishing());

		main.onBackPressed();
		popup = ShadowDialog.getLatestDialog();
		click(popup, "OK");
		assertFalse(popup.isShowing());
		assertTrue(main.isFinishing());
	}

	@Test
	public void noticeDialogShowsFirstEventPage() throws Exception {
		// A P entry comes before the N entry. The notice dialog still picks the N entry's page,
		// which is written straight into the files directory, so no server is needed.
		InternalStorage.setCacheFile(app, "[" + entry("p1", "P", "false", "false", "false") + ","
				+ entry("n1", "N", "false", "false", "false") + "]");
		Files.writeString(new File(app.getFilesDir(), "n1.html").toPath(), "<p>notice</p>");
		startScreen();
		main.findViewById(R.id.button_main_marketing_notice_dialog).performClick();
		Dialog notice = ShadowDialog.getLatestDialog();
		assertTrue(notice.isShowing());
		WebView page = find(notice.getWindow().getDecorView(), WebView.class, null);
		// Unlike the promotion page, the notice page is loaded without a query.
		assertEquals("file://" + app.getFilesDir() + "/n1.html", shadowOf(page).getLastLoadedUrl());
		click(notice, "OK");
		assertFalse(notice.isShowing());
	}

	@Test
	public void rewardResultIsCompletedAndShown() throws Exception {
		// p1 has been marketed but not yet rewarded, so the reward below is owed.
		InternalStorage.setCacheFile(app, "[" + entry("p1", "P", "true", "false", "false") + "]");
		startScreen();
		Intent reward = new Intent().putExtra(CpManager.PROMOTION_INTENT_REWARD_PROMOTION_ID, "p1")
				.putExtra(CpManager.PROMOTION_INTENT_REWARD_ITEM, "gem_p1")
				.putExtra(CpManager.PROMOTION_INTENT_REWARD_SERVER_ID, "KOREA")
				.putExtra(CpManager.PROMOTION_INTENT_REWARD_CHARACTER_ID, "character_01");
		// The same finish constant is passed as both request and result code. Idling the looper
		// runs the work that fills the result text and shows the toast.
		shadowOf(main).callOnActivityResult(CpManager.PROMOTION_ACTIVITY_FINISH, CpManager.PROMOTION_ACTIVITY_FINISH, reward);
		ShadowLooper.idleMainLooper();
		assertEquals("promotionId = p1\nrewardItem = gem_p1\nserverId = KOREA\ncharacterId = character_01",
				text(R.id.text_main_result));
		assertEquals("리워드 지급을 완료 하였습니다.", ShadowToast.getTextOfLatestToast());
		// Completing the reward marks it tried in the cache.
		assertTrue(InternalStorage.getCacheFile(app).contains("\"KEY_TRY_REWARD\":\"true\""));
	}

	/**
	 * Records each forwarded referrer in a static list, since the instance is created from the
	 * class name in the receiver's metadata and the test never holds it.
	 */
	public static class Forwarded extends BroadcastReceiver {
		static final List<String> referrers = new ArrayList<String>();

		@Override
		public void onReceive(Context context, Intent intent) {
			referrers.add(intent.getStringExtra("referrer"));
		}
	}

	@Test
	public void installReferrerKeptReportedAndForwardedOnce() throws Exception {
		// The receiver's metadata names Forwarded and one class that does not exist. Only
		// Forwarded is expected to receive anything.
		ActivityInfo info = app.getPackageManager().getReceiverInfo(
				new android.content.ComponentName(app, InstallReferrerReceiver.class), 0);
		info.metaData = new Bundle();
		info.metaData.putString("forward.one", Forwarded.class.getName());
		info.metaData.putString("other", "not.a.Receiver");
		shadowOf(app.getPackageManager()).addOrUpdateReceiver(info);
		Forwarded.referrers.clear();

		// Two referrers in turn, with the looper idled after each so every broadcast is handled
		// before the next.
		for (String referrer : new String[] { "utm_source=a", "utm_source=b" }) {
			app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
			ShadowLooper.idleMainLooper();
		}
		// Only the first referrer is kept, reported as an install and forwarded; the second
		// changes nothing.
		assertEquals("utm_source=a", InternalStorage.getReferrer(app));
		assertEquals(List.of("traceInstall(PDSG_APP, utm_source=a, null, aid1)"), tracking());
		assertEquals(List.of("utm_source=a"), Forwarded.referrers);
	}
}
