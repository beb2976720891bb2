/*
 * Exercises FacebookManager through AppActivity under Robolectric, with Graph API calls sent to a
 * local TestSupport.Server. setUp clears the active session and points the Graph URL at the server
 * before building the activity. signIn starts Login and answers the started login activity with a
 * chosen result. Outcomes are checked as CallNative_FacebookEvent and CallNative_FacebookUserEvent
 * lines in TestSupport.gameCalls; expect polls for them in any order. tearDown releases the
 * background thread before closing the server.
 */
package com.telnodor.PDSg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.util.Base64;

import com.facebook.Session;
import com.facebook.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Collections;

/** FacebookManager run from AppActivity, the graph server answered by TestSupport.Server. */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest
{
	private TestSupport.Server Graph;
	private AppActivity App;

	@Before
	public void setUp() throws Exception
	{
		// The active session is static and outlives a test, so it is cleared before each one.
		Session.setActiveSession(null);
		Graph = new TestSupport.Server();
		Settings.setGraphUrl(Graph.url());
		App = Robolectric.buildActivity(AppActivity.class).setup().get();
	}

	@After
	public void tearDown() throws InterruptedException
	{
		// lets the image thread end now, so its event 110 can't reach the next test
		App.Facebook.ReleaseAsyncTasks();
		if (App.Facebook.AsyncThread != null)
			App.Facebook.AsyncThread.join(5000);
		Graph.close();
	}

	/** Runs Login and answers the sign-in screen it started with the result code (and a token when OK). */
	private void signIn(int ResultCode)
	{
		App.Facebook.Login();
		ShadowLooper.idleMainLooper();
		ShadowActivity.IntentForResult SignIn = Shadows.shadowOf(App).getNextStartedActivityForResult();
		assertEquals(Session.ACTION_LOGIN, SignIn.intent.getAction());
		// Only an OK result carries the access token T1; any other result gets no data.
		Shadows.shadowOf(App).receiveResult(SignIn.intent, ResultCode,
				ResultCode == Activity.RESULT_OK ? new Intent().putExtra("access_token", "T1") : null);
	}

	private void expect(String Call) throws InterruptedException
	{
		// Only presence anywhere in the call list is checked, not order.
		TestSupport.waitUntil(() -> TestSupport.gameCalls().contains(Call));
	}

	@Test
	public void loginThenLogout() throws Exception
	{
		signIn(Activity.RESULT_OK);
		assertTrue(App.Facebook.IsSignedIn());
		expect("CallNative_FacebookEvent(1, 0, 0, T1)");

		App.Facebook.Logout();
		expect("CallNative_FacebookEvent(2, 0, 0, )");
	}

	@Test
	public void cancelledLoginFailsAndTheNextLoginOpensANewSession() throws Exception
	{
		// A cancelled sign-in is reported as event 1 with code 1.
		signIn(Activity.RESULT_CANCELED);
		expect("CallNative_FacebookEvent(1, 1, 0, )");

		// with no sign-in screen the login fails too, and is no logout
		Shadows.shadowOf(App.getApplication()).checkActivities(true);
		App.Facebook.Login();
		TestSupport.waitUntil(() -> Collections.frequency(TestSupport.gameCalls(), "CallNative_FacebookEvent(1, 1, 0, )") == 2);
		assertTrue(!TestSupport.gameCalls().contains("CallNative_FacebookEvent(2, 0, 0, )"));
		Shadows.shadowOf(App.getApplication()).checkActivities(false);

		signIn(Activity.RESULT_OK);
		expect("CallNative_FacebookEvent(1, 0, 0, T1)");
	}

	@Test
	public void loadUserShortensTheNameAndDownloadsThePicture() throws Exception
	{
		signIn(Activity.RESULT_OK);
		// The picture URL points back at the local server. The expected name Christop... is the
		// first eight characters of Christopher Robin plus "...". The image is cached as fpi_42_n,
		// taken from the URL's file name.
		Graph.page("/me", "{id:'42', name:'Christopher Robin', picture:{data:{url:'" + Graph.url() + "pic/42_n.png'}}}");
		Graph.pages.put("/pic/42_n.png", Base64.decode(
				"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC", 0));

		App.Facebook.LoadUser();
		// The same user event is reported with 101 and with 110; the 110 line comes once the
		// picture is saved.
		expect("CallNative_FacebookUserEvent(42, Christop..., fpi_42_n, 101)");
		expect("CallNative_FacebookEvent(3, 0, 0, 42)");
		// The requested fields and the token are sent as query parameters.
		assertEquals("GET /me?fields=id%2Cname%2Cpicture&access_token=T1", Graph.requests.get(0));
		expect("CallNative_FacebookUserEvent(42, Christop..., fpi_42_n, 110)");
		assertTrue(new File(App.CachePath, "fpi_42_n.png").length() > 0);
	}

	@Test
	public void loadUserReportsAFailedRequest() throws Exception
	{
		signIn(Activity.RESULT_OK);
		// With no /me page registered, the request fails and event 3 reports code 1.
		App.Facebook.LoadUser();
		expect("CallNative_FacebookEvent(3, 1, 0, )");
	}

	@Test
	public void loadFriendsReportsInstalledFriendsThenTheEndOfDownloads() throws Exception
	{
		signIn(Activity.RESULT_OK);
		// Only Ann is marked installed, so she alone is kept and reported with 102. Event 110
		// follows once the downloads end.
		Graph.page("/me/friends", "{data:[{id:'7', name:'Ann', installed:true, picture:{data:{url:'" + Graph.url() + "7.png'}}},"
				+ "{id:'8', name:'Bob', picture:{data:{url:'" + Graph.url() + "8.png'}}}]}");

		App.Facebook.LoadFriends();
		expect("CallNative_FacebookEvent(4, 0, 0, )");
		expect("CallNative_FacebookEvent(110, 0, 0, )");
		assertEquals(1, App.Facebook.Friends.size());
		assertTrue(TestSupport.gameCalls().contains("CallNative_FacebookUserEvent(7, Ann, fpi_7, 102)"));

		// the ended download thread is replaced: a second load reaches its end too
		App.Facebook.AsyncThread.join(5000);
		App.Facebook.LoadFriends();
		TestSupport.waitUntil(() -> Collections.frequency(TestSupport.gameCalls(), "CallNative_FacebookEvent(110, 0, 0, )") == 2);
	}

	@Test
	public void sendMessageAnswersTheDialogsButtons() throws Exception
	{
		int[] Buttons = { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE };
		// Button index i is also the expected result code: the positive button gives 0 and the
		// negative gives 1.
		for (int i = 0; i < 2; i++)
		{
			App.Facebook.SendMessage("Play with me");
			ShadowLooper.idleMainLooper();
			AlertDialog Dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Play with me", Shadows.shadowOf(Dialog).getMessage().toString());
			assertEquals(App.getString(R.string.app_name), Shadows.shadowOf(Dialog).getTitle().toString());
			Dialog.getButton(Buttons[i]).performClick();
			expect("CallNative_FacebookEvent(5, " + i + ", 0, )");
		}
	}

	@Test
	public void postingSendsTheFeedForm() throws Exception
	{
		signIn(Activity.RESULT_OK);
		// The feed answer only needs an id. The check looks at the form sent: message, caption and
		// token in a POST to /me/feed.
		Graph.page("/me/feed", "{id:'42_1'}");

		App.Facebook.Posting("Title", "Msg", "Desc", "http://market/x", "http://icon/y");
		expect("CallNative_FacebookEvent(6, 0, 0, )");
		String Post = Graph.requests.get(0);
		assertTrue(Post, Post.startsWith("POST /me/feed ") && Post.contains("message=Msg") && Post.contains("caption=Title")
				&& Post.contains("access_token=T1"));
	}
}
