/*
 * Loads the native game library, records file paths and screen width, and builds a main-thread
 * Handler that the helpers and the static entry points share. The native game calls the static
 * methods, which reach the activity through Instance() and post their work to its MainHandler, so
 * onCreate must have run first. Activity results go on to Billing and Facebook, and purchase
 * changes and GCM registration go back to the native game through the CallNative_ methods.
 */
package com.telnodor.PDSg;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * The game's launcher activity. It creates the Java parts of the game (billing, Facebook, the
 * progress overlays and the web pages) and connects them to the native game, which reaches them
 * through Instance().
 */
public class AppActivity extends Activity implements BillingGoogle.OnPurchaseListener
{
	/**
	 * Runs when the class is initialized, so the library is loaded before any native method of
	 * this class can be called.
	 */
	static
	{
		System.loadLibrary("game");
	}

	private static AppActivity MainInstance = null;

	public boolean bPaused = false;
	public String CachePath = null;
	public String ExtraPath = null;
	public int ScreenSizeX = 0;
	public int ResolutionW = C.RESOLUTION_X;

	public Handler MainHandler = null;
	public BillingGoogle Billing = null;
	public FacebookManager Facebook = null;
	public ProgressView Progress = null;
	public WebController Web = null;

	// Calls into the native game
	public native void CallNative_AppEvent(int InType, int InCode, String InData);
	public native void CallNative_AppValueChanged(String InKey, String InValue);
	public native void CallNative_ProductsEvent(String InKey, String InPrice, String InCurrency, int InCode);
	public native void CallNative_FacebookEvent(int InType, int InCode, int InSubCode, String InData);
	public native void CallNative_FacebookUserEvent(FacebookUser InUser, int InType);
	public native void CallNative_PurchaseEvent(int InType, boolean InSuccess, int InProductID, String InKey, String InJson, String InSignature);

	/**
	 * The running activity, or null when there is none.
	 */
	public static AppActivity Instance()
	{
		return MainInstance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Set before anything else so that native calls arriving from now on find this activity.
		MainInstance = this;

		CachePath = getCacheDir().getAbsolutePath();
		ExtraPath = getFilesDir().getAbsolutePath();
		ScreenSizeX = getResources().getDisplayMetrics().widthPixels;

		MainHandler = new Handler(Looper.getMainLooper());

		Billing = new BillingGoogle();
		Billing.Setup(this, C.BILLING_PUBLIC_KEY, this, C.BUILD_TARGET == C.BUILD.DEBUG);

		Facebook = new FacebookManager();
		Facebook.Setup(this, MainHandler);

		Progress = new ProgressView();
		Progress.Setup(this, MainHandler);

		Web = new WebController();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		bPaused = false;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		bPaused = true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Every result goes to both Billing and Facebook, in that order.
		Billing.onActivityResult(requestCode, resultCode, data);
		Facebook.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy()
	{
		Billing.Clean();
		// Clears the static only if it still points here, so an older activity destroyed after a
		// newer one's onCreate does not wipe out the newer one.
		if (MainInstance == this)
			MainInstance = null;
		super.onDestroy();
	}

	@Override
	public void onPurchaseChanged(int InType, boolean InSuccess, int InProductID, String InKey, String InJson, String InSignature)
	{
		CallNative_PurchaseEvent(InType, InSuccess, InProductID, InKey, InJson, InSignature);
	}

	public void RegisteredGCM(String InRegistrationId)
	{
		// The id reaches the native game as a value under the key GCM_REGISTERED; UnregisteredGCM
		// uses GCM_UNREGISTERED the same way.
		CallNative_AppValueChanged("GCM_REGISTERED", InRegistrationId);
	}

	public void UnregisteredGCM(String InRegistrationId)
	{
		CallNative_AppValueChanged("GCM_UNREGISTERED", InRegistrationId);
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	// Called by the native game; each hands on to the main thread

	public static void PlayMovie(final String InMovie, final String InSubtitle)
	{
		final AppActivity App = Instance();
		// The runnable runs later on the main thread, so this returns before the movie activity
		// starts.
		App.MainHandler.post(new Runnable()
		{
			public void run()
			{
				Intent NewIntent = new Intent(App, MovieActivity.class);
				NewIntent.putExtra("data_movie", InMovie);
				NewIntent.putExtra("data_subtitle", InSubtitle);
				App.startActivity(NewIntent);
			}
		});
	}

	public static void SetAlarm(final int InId, final int InSeconds, final String InTitle, final String InText)
	{
		final AppActivity App = Instance();
		App.MainHandler.post(new Runnable()
		{
			public void run()
			{
				Intent NewIntent = new Intent(App, AlarmReceiver.class);
				NewIntent.putExtra("alarm_id", String.valueOf(InId));
				NewIntent.putExtra("alarm_title", InTitle);
				NewIntent.putExtra("alarm_text", InText);
				// InId is both the request code and the alarm_id extra; with FLAG_UPDATE_CURRENT a
				// second call with the same id reuses the pending intent with its new extras, and
				// set then replaces the earlier alarm.
				PendingIntent PI = PendingIntent.getBroadcast(App, InId, NewIntent, PendingIntent.FLAG_UPDATE_CURRENT);

				AlarmManager AM = (AlarmManager)App.getSystemService(Context.ALARM_SERVICE);
				// The 1000L makes the product long: 3,000,000 seconds gives 3,000,000,000 ms, past
				// the int maximum of 2,147,483,647.
				AM.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + InSeconds * 1000L, PI);
			}
		});
	}

	public static void SetPreference(final String InKey, final String InValue)
	{
		final AppActivity App = Instance();
		App.MainHandler.post(new Runnable()
		{
			public void run()
			{
				// apply() updates the stored value at once in memory and writes the private
				// preferences file in the background.
				App.getSharedPreferences(C.PREFERENCE_KEY, Context.MODE_PRIVATE).edit().putString(InKey, InValue).apply();
			}
		});
	}
}
