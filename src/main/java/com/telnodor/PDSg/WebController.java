/*
 * Either hands a URL to another app or shows it in a full-screen dialog around a WebView inflated
 * from the web_view layout, depending on the open type passed to OpenWeb. OpenWeb stores its
 * arguments in fields and posts all view work to the given handler. The dialog's close button,
 * back key and CloseWeb later read those fields. WebDialog and WebpageView together mark an open
 * page: CloseWeb and IsOpened act only when both are set, and CloseWeb clears both after
 * destroying the page.
 */
package com.telnodor.PDSg;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Opens a URL either in an external viewer or in a full-screen dialog holding a WebView. Dialog
 * open and close and the checkbox state are reported to native code through
 * CallNative_AppEvent(C.APP_EVENT_WEBVIEW, ...).
 */
public class WebController {

	// Values
	public Handler MainHandler = null;

	public Dialog WebDialog = null;
	public WebView WebpageView = null;
	public ProgressBar LoadingBar = null;
	public ImageView CheckedView = null;

	/**
	 * Open type and option from the last OpenWeb call; the option controls child order and the
	 * checkbox, and CloseWeb reads it again to decide whether to send the checkbox event.
	 */
	public int WebShowType = 0;
	public int WebShowOption = 0;

	/**
	 * Checkbox state, reset on each OpenWeb and flipped by each tap when the option is 101.
	 */
	public boolean bChecked = false;

	public String TitleLabel = null;

	/**
	 * Reset by OpenWeb and set to true when the back key closes the page.
	 */
	public boolean bClose = false;

	// Open Web page
	public void OpenWeb(Handler InHandler, int InOpenType, int InOption, String InURL, String InTitle) {

		MainHandler = InHandler;

		Logger.Log("WEB: OpenWeb Url: " + InURL + " OpenType: " + InOpenType + " Option: " + InOption);

		// Copied into a final local so the posted runnables can capture it.
		final String FinalURL = InURL;

		WebShowType = InOpenType;
		WebShowOption = InOption;

		bChecked = false;

		bClose = false;

		TitleLabel = InTitle;

		if (WebShowType == C.WEB_EXTERNAL_OPEN) {

			MainHandler.post(new Runnable() {
				public void run() {

					Logger.Log("WEB: Open External Web");

					Uri NewUri = Uri.parse(FinalURL);
					Intent NewIntent = new Intent(Intent.ACTION_VIEW, NewUri);
					// With the NEW_TASK flag the viewer starts in its own task; no dialog is built
					// on this path.
					NewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					AppActivity.Instance().startActivity(NewIntent);

				}
			});

		} else {

			MainHandler.post(new Runnable() {
				@SuppressLint({ "RtlHardcoded", "SetJavaScriptEnabled" })
				public void run() {

					Logger.Log("WEB: Open Internal Web - " + AppActivity.Instance().getApplicationContext());

					// Any previous dialog is closed first, which also sends its closed event, so
					// only one dialog is held at a time.
					if (WebDialog != null) {
						CloseWeb();
					}

					try {

						WebDialog = new Dialog(AppActivity.Instance(), android.R.style.Theme_Translucent_NoTitleBar);

						if (WebDialog == null) {
							Logger.Log("WEB: WebDialog is NULL");
						}

						// Window features must be requested before content is set, so this runs
						// before setContentView further down; a failure is logged, and setup
						// continues whenever the dialog object exists.
						WebDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
						WebDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
								WindowManager.LayoutParams.FLAG_FULLSCREEN);

					} catch (Exception e) {

						Logger.Log("WEB: WebDialog create failed - " + e.getMessage());
						e.printStackTrace();

					}

					Logger.Log("WEB: WebDialog: " + WebDialog);

					if (WebDialog != null) {

						Logger.Log("WEB: Resource load");

						// Transparent dialog background
						WebDialog.getWindow().setBackgroundDrawable( new ColorDrawable(Color.TRANSPARENT));

						LayoutInflater LI = (LayoutInflater) AppActivity.Instance().getSystemService(
								Context.LAYOUT_INFLATER_SERVICE);

						View V = LI.inflate(R.layout.web_view, null);

						// View change order
						if( WebShowOption >= 100) {

							LinearLayout RootLL = (LinearLayout) V.findViewById( R.id.web_view_root_ll);
							if( RootLL != null) {
								Logger.Log("WEB: View change order");

								ArrayList<View> views = new ArrayList<View>();
								for( int x = 0; x < RootLL.getChildCount(); ++x) {
									views.add( RootLL.getChildAt( x));
								}

								RootLL.removeAllViews();
								for( int x = views.size() - 1; x >= 0; --x) {
									RootLL.addView( views.get(x));
								}

							}

						}

						TextView TitleV = (TextView)V.findViewById( R.id.web_view_title_label);
						// A null or empty title leaves the layout's own text in place.
						if( TitleV != null && TitleLabel != null && TitleLabel.length() > 0) {
							TitleV.setText( TitleLabel);
						}

						// View Checked
						CheckedView = (ImageView)V.findViewById( R.id.web_view_checked);
						if( CheckedView != null) {
							CheckedView.setVisibility( View.INVISIBLE);
						}

						// View ChkBox
						ImageView ChkBox = (ImageView)V.findViewById( R.id.web_view_check_box);
						if( ChkBox != null) {
							// Only option 101 shows the checkbox; each tap flips bChecked and
							// shows or hides the tick image to match.
							if( WebShowOption == 101) {
								ChkBox.setVisibility( View.VISIBLE);
								ChkBox.setOnClickListener( new OnClickListener() {
									public void onClick(View InView) {
										bChecked = bChecked ? false : true;

										if( bChecked){
											CheckedView.setVisibility( View.VISIBLE);
										} else {
											CheckedView.setVisibility( View.INVISIBLE);
										}
									}
								});

							  // Change Title Label gravity left
							  if( TitleV != null && TitleLabel != null && TitleLabel.length() > 0) {
									// When the checkbox is showing, the title is left-aligned.
									TitleV.setGravity( Gravity.LEFT | Gravity.CENTER_VERTICAL);
								}

							} else {
								ChkBox.setVisibility(View.INVISIBLE);
							}
						}
						
						V.setBackgroundColor( Color.TRANSPARENT);

						// set Close Button
						ImageView CloseBtn = (ImageView) V.findViewById(R.id.web_view_close_btn);
						// For the no-close open type the button is hidden instead of wired, but
						// the back key handler below can still close the page.
						if( WebShowType != C.WEB_NOTCLOSE_OPEN) {
							CloseBtn.setOnClickListener(new OnClickListener() {
								public void onClick(View InView) {
									CloseWeb();
								}
							});
						} else {
							CloseBtn.setVisibility( View.INVISIBLE);
						}

						// Set up WebView
						WebView WV = (WebView) V.findViewById(R.id.web_view_content);
						WebpageView = WV;
						WV.setWebViewClient(new WebViewClientEx());
						WV.setWebChromeClient(new WebChromeClientEx());
						WV.setFocusable(true);
						WV.setFocusableInTouchMode(true);
						WV.requestFocus(View.FOCUS_DOWN);
						WV.setHorizontalScrollBarEnabled(false);
						WV.setVerticalScrollBarEnabled(true);
						WV.setBackgroundColor( Color.DKGRAY);
						WV.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
						WV.setScrollbarFadingEnabled(true);

						WebSettings WS = WV.getSettings();

						WS.setDatabaseEnabled(false);
						WS.setJavaScriptEnabled(true);
						WS.setJavaScriptCanOpenWindowsAutomatically(true);
						WS.setLoadsImagesAutomatically(true);
						WS.setDatabaseEnabled(true);
						WS.setDomStorageEnabled(true);
						WS.setCacheMode(WebSettings.LOAD_NO_CACHE);
						WS.setAllowFileAccess(true);
						WS.setAppCacheEnabled(true);
						WS.setAppCachePath(AppActivity.Instance().CachePath);
						// The one-image type lays content out as a single column; every other type
						// uses narrow columns.
						if( WebShowType == C.WEB_ONEIMAGE_OPEN) {
							WS.setLayoutAlgorithm(LayoutAlgorithm.SINGLE_COLUMN);
						} else {
							WS.setLayoutAlgorithm(LayoutAlgorithm.NARROW_COLUMNS);
						}
						WS.setLoadWithOverviewMode(true);
						WS.setUseWideViewPort(true);

						// Set OnKey event
						WebDialog.setOnKeyListener(new OnKeyListener() {
							@Override
							public boolean onKey(DialogInterface InDialog, int InKeyCode, KeyEvent InEvent) {

								// Back Key
								if (InKeyCode == KeyEvent.KEYCODE_BACK) {

									// Back is consumed on both the down and the up event, so the
									// dialog never handles it itself. On the up event the page
									// history is tried first, and the dialog is closed only when
									// there is no earlier page.
									if (InEvent.getAction() == KeyEvent.ACTION_UP && GoBackPage() == false) {
										bClose = true;
										CloseWeb();
									}

								} else {

									// Any other key is left to the dialog's default handling.
									return false;
								}

								return true;
							}
						});

						// set Loading Bar
						LoadingBar = (ProgressBar) V.findViewById(R.id.web_view_progress_bar);
						LoadingBar.setBackgroundColor( Color.DKGRAY);
						LoadingBar.setVisibility(View.VISIBLE);

						// Set View
						Logger.Log("WEB: WebDialog Scale");
						WebDialog.getWindow().setLayout( WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

						Logger.Log("WEB: WebDialog View: " + V + " WebView: " + WV);
						WebDialog.setContentView(V);

						// Set Animation	
						WebDialog.getWindow().getAttributes().windowAnimations = R.style.WebViewAnimation;

						// Show
						try {

							Logger.Log("WEB: WebDialog Show Begin");
							WebDialog.show();

							Logger.Log("WEB: WebDialog Show Ended");
							// Sent only if show() returns without throwing; the URL is loaded
							// either way.
							AppActivity.Instance().CallNative_AppEvent(C.APP_EVENT_WEBVIEW, C.APP_EVENT_OPENED, "opened");

						} catch (Exception e) {
							Logger.Log("WEB: WebDialog Show failed - " + e.getMessage());
							e.printStackTrace();
						}

						// Load main Page
						Logger.Log("WEB: Load Url");

						WV.loadUrl(FinalURL);
					}

				}
			});
		}

	}

	/**
	 * Returns true when the WebView had history and went back one page, and false when there is no
	 * page or no history; the back key treats false as the signal to close.
	 */
	public boolean GoBackPage() {

		// if can go back, web history back
		if (WebpageView != null && WebpageView.canGoBack()) {

			WebpageView.goBack();

			return true;
		}

		return false;
	}

	public void CloseWeb() {

		// Close Event for Native
		Logger.Log("WEB: Close WebView - WebDialog null Check");

		// Nothing happens and no events are sent unless both the dialog and the page are set, so a
		// second call does nothing.
		if (WebDialog != null && WebpageView != null) {

			Logger.Log("WEB: Close WebView");

			// The checkbox result is reported before the closed event, and only for option 101.
			if( WebShowOption == 101) {
				if( bChecked) {
					AppActivity.Instance().CallNative_AppEvent(C.APP_EVENT_WEBVIEW, C.APP_EVENT_OPTION_ON, "option_on");
				} else {
					AppActivity.Instance().CallNative_AppEvent(C.APP_EVENT_WEBVIEW, C.APP_EVENT_OPTION_OFF, "option_off");
				}
			}

			// The dialog is dismissed before the WebView is destroyed, and both fields are nulled
			// so IsOpened returns false and a later OpenWeb builds fresh views.
			WebDialog.hide();
			WebDialog.dismiss();
			WebDialog = null;

			WebpageView.destroyDrawingCache();
			WebpageView.destroy();
			WebpageView = null;

			CheckedView = null;

			AppActivity.Instance().CallNative_AppEvent(C.APP_EVENT_WEBVIEW, C.APP_EVENT_CLOSED, "closed");

		}

	}

	// Hide Progress Bar
	public void HideLoding() {

		// The first finished page removes the bar from its parent. Later calls find LoadingBar
		// null and do nothing, so navigating within the page shows no bar.
		if (LoadingBar != null) {

			ViewGroup VG = (ViewGroup) LoadingBar.getParent();
			if (VG != null) {
				VG.removeView(LoadingBar);
			}

			LoadingBar = null;
		}
	}

	// IsWebOpened
	public boolean IsOpened() {

		if (WebDialog != null && WebpageView != null) {

			return true;
		}

		return false;
	}
	
	// Page client: the loading bar goes once the page has loaded
	class WebViewClientEx extends WebViewClient {

		@Override
		public void onPageFinished(WebView InView, String InURL) {
			super.onPageFinished(InView, InURL);
			// Runs on every finished page, but only the first one after OpenWeb still has a bar to
			// remove.
			HideLoding();
		}
	}

	class WebChromeClientEx extends WebChromeClient {
	}

}
