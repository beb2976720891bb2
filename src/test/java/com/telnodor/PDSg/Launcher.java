/*
 * Each test builds an activity through its full start-up and then walks the window's view tree
 * depth-first with printTexts. The game test also prints the CallNative_ lines that
 * TestSupport.gameCalls gathers from the log tag "Game", oldest first.
 */
package com.telnodor.PDSg;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evtato.tagcp.test.TAMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts each program under Robolectric with the stand-ins and prints what it shows. Left out of
 * the default test run; run it by name: mvn test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher
{
	@Test
	public void game()
	{
		AppActivity app = Robolectric.buildActivity(AppActivity.class).setup().get();
		// Runs work that start-up posted to the main looper, so texts it sets are in the tree
		// before it is read.
		ShadowLooper.idleMainLooper();
		print("AppActivity", app);
		System.out.println("The native game's stand-in received:");
		for (String call : TestSupport.gameCalls())
			System.out.println("  " + call);
	}

	@Test
	public void sdkTestScreen()
	{
		print("TAMainActivity", Robolectric.buildActivity(TAMainActivity.class).setup().get());
	}

	private static void print(String name, Activity activity)
	{
		System.out.println(name + " shows:");
		printTexts(activity.getWindow().getDecorView());
	}

	private static void printTexts(View view)
	{
		// isShown is false when this view or any ancestor is not visible, so hidden texts are left
		// out.
		if (view instanceof TextView && view.isShown())
			System.out.println("  " + ((TextView)view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
				printTexts(((ViewGroup)view).getChildAt(i));
	}
}
