/*
 * Builds the exit question entirely in code: a vertical layout holds the message and a row of OK
 * and Cancel buttons split evenly. Both buttons come from closeButton, which CpNoticeDialog also
 * uses, so each click dismisses the dialog first and only then hands the click on.
 */
package com.evtato.tagcp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evtato.tagcp.common.LOG;
import com.evtato.tagcp.resource.CpTextManager;

/**
 * Asks whether to exit the game. OK closes the dialog and calls the listener; Cancel only closes it.
 */
public class CpExitDialog extends Dialog {

	public CpExitDialog(Activity activity, final View.OnClickListener listener) {
		super(activity);
		LOG.debug(">> CpExitDialog");
		// Must come before setContentView, since a window feature cannot be requested once content
		// has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		final DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		// 16 dp in pixels, cut down to an int: density 1.5 gives 24, density 2.0 gives 32.
		final int padding = (int) (16.0f * dm.density);

		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(padding, padding, padding, padding);

		TextView tv = new TextView(activity);
		tv.setText(CpTextManager.getText(activity, CpTextManager.TEXT_EXIT_GAME));
		tv.setGravity(Gravity.CENTER);
		tv.setPadding(0, 0, 0, padding);
		root.addView(tv, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		LinearLayout buttons = new LinearLayout(activity);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		root.addView(buttons, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// Width 0 with weight 1.0 on each button gives both buttons half of the row.
		buttons.addView(closeButton(this, activity, CpTextManager.TEXT_OK, listener),
				new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
		buttons.addView(closeButton(this, activity, CpTextManager.TEXT_CANCEL, null),
				new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

		setContentView(root);
	}

	/**
	 * A button with the CpTextManager text textID that closes dialog, then calls then when given.
	 */
	static Button closeButton(final Dialog dialog, Activity activity, final int textID, final View.OnClickListener then) {
		Button btn = new Button(activity);
		btn.setText(CpTextManager.getText(activity, textID));
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LOG.debug(">> onClick " + textID);
				// Dismissed before then runs, and then receives the button as its view, not the
				// dialog.
				dialog.dismiss();
				if (then != null) {
					then.onClick(v);
				}
			}
		});
		return btn;
	}
}
