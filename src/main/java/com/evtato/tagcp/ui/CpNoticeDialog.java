/*
 * Builds a full-screen dialog whose WebView loads a page from filesDir named by
 * CpPromotionManager's notice id, above an OK button from CpExitDialog.closeButton that only
 * closes it.
 */
package com.evtato.tagcp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.evtato.tagcp.common.LOG;
import com.evtato.tagcp.data.CpPromotionManager;
import com.evtato.tagcp.resource.CpTextManager;

import java.io.File;

/**
 * Shows the notice page filesDir/<notice id>.html with an OK button that closes it. The caller has
 * checked that the page exists.
 */
public class CpNoticeDialog extends Dialog {

	public CpNoticeDialog(Activity activity) {
		super(activity);
		LOG.debug(">> CpNoticeDialog");
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);

		WebView webView = new WebView(activity);
		String url = "file://" + activity.getFilesDir() + File.separator
				+ CpPromotionManager.getInstance().getNoticeID() + ".html";
		LOG.debug("++ url : " + url);
		webView.loadUrl(url);
		// Height 0 with weight 1.0 gives the WebView all the height the button leaves.
		root.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));

		root.addView(CpExitDialog.closeButton(this, activity, CpTextManager.TEXT_OK, null), new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		setContentView(root);
		// Called after setContentView so the window fills the screen and the weighted WebView has
		// room to grow.
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}
}
