/*
 * Shows a locally stored HTML promotion page in a full-screen WebView, with a bottom bar holding a
 * "don't show today" checkbox and a close button. The layout starts invisible and is revealed by
 * the WebView client once the page finishes loading. The close button and the back key, once the
 * web history is used up, both call the listener stored by setOnClickListener, passing this
 * layout. The caller then reads isChecked and getProduct to decide what to do. Link taps are
 * routed by the product type: "P" records a marketing attempt and opens the link outside, "I" lets
 * the WebView follow it in place, and any other type opens it outside without recording.
 */
package com.evtato.tagcp.ui;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evtato.tagcp.common.FEATURES;
import com.evtato.tagcp.common.LOG;
import com.evtato.tagcp.data.CpPromotionManager;
import com.evtato.tagcp.data.CpPromotionProduct;
import com.evtato.tagcp.resource.CpTextManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class CpPromotionLayout extends LinearLayout {

	/**
	 * Used to build every child view, locate the files directory, start outside activities and
	 * save promotion info.
	 */
	private Context				_context			= null;
	private CpPromotionProduct	_product			= null;
	private OnClickListener		_listener			= null;

	private WebView				_webView			= null;
	private CheckBox			_checkBox			= null;

	/**
	 * All the work happens in initView, so the page starts loading during construction; the six
	 * identity strings end up as query parameters on the page URL.
	 */
	public CpPromotionLayout(final Context context, final CpPromotionProduct product, final String cid,
			final String usn, final String serverId, final String charID, final String charLv, final String vipLv) {
		super(context);

		this._context = context;
		this._product = product;

		initView(cid, usn, serverId, charID, charLv, vipLv);
	}

	private void initView(final String cid, final String usn, final String serverId, final String charID,
			final String charLv, final String vipLv) {
		final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		setLayoutParams(lp);
		setOrientation(LinearLayout.VERTICAL);
		// Kept hidden until adWebViewClient.onPageFinished sets VISIBLE, so a blank or half-loaded
		// page is not shown.
		setVisibility(View.INVISIBLE);

		final DisplayMetrics dm = _context.getResources().getDisplayMetrics();

		// With weight 1.0 this container takes all height left over by the bottom bar, and lets
		// the labels below sit on top of the WebView.
		RelativeLayout rl = new RelativeLayout(_context);
		LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
		rl.setLayoutParams(nlp);
		rl.setBackgroundColor(Color.TRANSPARENT);
		this.addView(rl);

		_webView = new WebView(_context);
		LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		plp.setMargins(0, 0, 0, 0);
		_webView.setLayoutParams(plp);
		_webView.setScrollbarFadingEnabled(true);
		_webView.setWebViewClient(new adWebViewClient());
		_webView.setWebChromeClient(new adWebChromeClient());
		_webView.setVerticalScrollBarEnabled(true);
		final WebSettings settings = _webView.getSettings();
		// JavaScript is enabled for the page's own scripts; the wide viewport makes the WebView
		// honor the page's viewport meta tag.
		settings.setJavaScriptEnabled(true);
		settings.setUseWideViewPort(true);

		setAllowFileAccessFromFileURLs(settings);
		rl.addView(_webView);

		if (FEATURES.SUPPORT_DEVLOPMODE) {
			TextView dtv = new TextView(_context);
			dtv.setText("Staging Server");
			dtv.setTextColor(Color.WHITE);
			dtv.setTextSize(16);
			dtv.setTypeface(null, Typeface.BOLD);
			rl.addView(dtv);

			RelativeLayout.LayoutParams dprlp = new RelativeLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			dprlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			dprlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			dtv.setLayoutParams(dprlp);
		}

		TextView tv = new TextView(_context);
		tv.setText("2.6.6");
		tv.setTextColor(Color.WHITE);
		tv.setTextSize(8);
		tv.setTypeface(null, Typeface.BOLD);
		rl.addView(tv);

		RelativeLayout.LayoutParams prlp = new RelativeLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		prlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		prlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		tv.setLayoutParams(prlp);

		String url = "file://" + _context.getFilesDir() + File.separator + _product.getPromotionId() + ".html";

		String Cid = null;
		String Usn = null;
		String ServerID = null;
		String CharID = null;
		String CharLv = null;
		String VipLv = null;

		// Encoding keeps values from breaking the query: "Lv 10" becomes "Lv+10" and "a&b" becomes
		// "a%26b".
		try {
			Cid = URLEncoder.encode(cid, "UTF-8");
			Usn = URLEncoder.encode(usn, "UTF-8");
			ServerID = URLEncoder.encode(serverId, "UTF-8");
			CharID = URLEncoder.encode(charID, "UTF-8");
			CharLv = URLEncoder.encode(charLv, "UTF-8");
			VipLv = URLEncoder.encode(vipLv, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// The usn value is sent under the parameter name "uid".
		url = url + "?cid=" + Cid + "&uid=" + Usn + "&serverID=" + ServerID + "&charID=" + CharID + "&charLv=" + CharLv + "&vipLv=" + VipLv;
		
		if (FEATURES.SUPPORT_DEVLOPMODE) {
			LOG.debug("++ url : " + url);
		}
		_webView.loadUrl(url);

		// Added after the weighted web container, so this wrap-content bar sits below the page at
		// the bottom of the vertical layout.
		FrameLayout frame = new FrameLayout(_context);
		FrameLayout.LayoutParams rlp = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rlp.gravity = Gravity.BOTTOM;
		frame.setLayoutParams(rlp);
		frame.setBackgroundColor(Color.WHITE);
		this.addView(frame);

		// A one-pixel (raw pixels, not dp) grey divider across the top of the bar.
		View line = new View(_context);
		FrameLayout.LayoutParams llp = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 1);
		line.setLayoutParams(llp);
		line.setBackgroundColor(Color.rgb(198, 198, 198));
		frame.addView(line);

		_checkBox = new CheckBox(_context);
		_checkBox.setTextColor(Color.BLACK);
		FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		clp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		// The margin is 8dp in pixels: at density 2.0 this is 16px.
		clp.setMargins((int) (8.0f * dm.density), 0, 0, 0);
		_checkBox.setLayoutParams(clp);
		// The checked state is not acted on here; callers read it through isChecked when the
		// layout is closed.
		_checkBox.setText(CpTextManager.getText(_context, CpTextManager.TEXT_TODAY_NOT_SHOW));
		frame.addView(_checkBox);

		Button btn = new Button(_context, null, android.R.attr.buttonStyleSmall);
		// Padding in dp scaled to pixels: at density 3.0 this is 90px left, 0 top, 45px right,
		// 12px bottom.
		btn.setPadding((int) (30.0f * dm.density), 0, (int) (15.0f * dm.density), (int) (4.0f * dm.density));

		FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		blp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		btn.setLayoutParams(blp);
		btn.setBackgroundColor(Color.TRANSPARENT);
		btn.setTextSize(30);
		btn.setText("X");
		frame.addView(btn);
		// Closing is forwarded to the stored listener with this layout as the view, the same call
		// onBackPressed makes.
		btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				_listener.onClick(CpPromotionLayout.this);
			}
		});

		// ColorStateList picks the first matching state set, and the empty set matches everything,
		// so the pressed entry must come first.
		int[][] states = new int[][] {
				new int[] { android.R.attr.state_pressed }, new int[] {}
		};
		int[] colors = new int[] { Color.rgb(255, 128, 192), Color.BLACK };
		ColorStateList stateList = new ColorStateList(states, colors);
		btn.setTextColor(stateList);
	}

	/**
	 * The listener is only stored, not passed to super, so taps on the layout itself do nothing;
	 * it fires only from the close button and onBackPressed.
	 */
	@Override
	public void setOnClickListener(OnClickListener listener) {
		this._listener = listener;
	}

	public boolean isChecked() {
		return _checkBox.isChecked();
	}

	public CpPromotionProduct getProduct() {
		return _product;
	}

	/**
	 * The annotation tells lint this setting dates from API level 16.
	 */
	@TargetApi(16)
	private void setAllowFileAccessFromFileURLs(WebSettings settings) {
		settings.setAllowFileAccessFromFileURLs(false);
	}

	/**
	 * Steps back through the page's own history first; only when there is none is the back key
	 * treated like the close button.
	 */
	public void onBackPressed() {
		if (_webView.canGoBack()) {
			_webView.goBack();
		} else {
			_listener.onClick(this);
		}
	}

	/**
	 * Only logs confirm dialogs and otherwise keeps the default WebChromeClient behaviour.
	 */
	class adWebChromeClient extends WebChromeClient {

		@Override
		public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
			LOG.debug(">> onJsConfirm");
			return super.onJsConfirm(view, url, message, result);
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
		}
	}

	class adWebViewClient extends WebViewClient {

		/**
		 * Reveals the layout hidden in initView; repeated calls for later pages just set VISIBLE
		 * again.
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

			CpPromotionLayout.this.setVisibility(View.VISIBLE);
		}

		/**
		 * Returning true means the WebView does not load the URL itself; a null or empty URL is
		 * swallowed this way.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url == null || url.equals("")) {
				return true;
			}

			// The flag is set and saved before starting the outside activity, so it is persisted
			// even if this app leaves the foreground.
			if (_product.getType().equals("P") || _product.getType().equals("p")) {
				// Remember the marketing attempt before leaving the page
				_product.setTryMarketting("true");
				CpPromotionManager.getInstance().savePromotionInfo(_context);

				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				try {
					_context.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			} else if (_product.getType().equals("I") || _product.getType().equals("i")) {
				// The default WebViewClient returns false, so the WebView follows the link inside
				// the page.
				return super.shouldOverrideUrlLoading(view, url);
			} else {
				// Link URL
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				try {
					_context.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}

			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Failures are only logged; the error is then passed to the default handler.
			LOG.debug(">> onReceivedError");

			LOG.debug("++ errorCode = " + errorCode);
			LOG.debug("++ description = " + description);
			LOG.debug("++ failingUrl = " + failingUrl);

			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}
}
