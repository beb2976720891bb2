/*
 * Shows two full-screen overlays over the activity's content, both inflated from the same
 * progress_view layout: a loading overlay that fades in and out, and a waiting overlay whose
 * spinner rotates and closes itself once a time budget runs out. Setup must run first, because
 * every show and hide posts its work through the stored Handler and adds views with addContentView
 * on the stored activity. Each overlay pairs a requested flag with a view field. Show sets the
 * flag and posts a delayed runnable that builds the view only if the flag is still set and no view
 * exists yet. Hide clears the flag and posts the teardown.
 */
package com.telnodor.PDSg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

public class ProgressView {


	// Values
	private Activity MainActivity = null;
	/**
	 * All view creation and removal is posted to this handler rather than done inside the calling
	 * method.
	 */
	private Handler MainHandler = null;

	/**
	 * These flags are set when a show is requested, not when the view appears. Repeated Show calls
	 * during the delay therefore post only one runnable, and a Hide during the delay clears the
	 * flag so that the pending runnable shows nothing.
	 */
	private boolean bOpenedLoading = false;
	private boolean bOpenedWaiting = false;

	// Loading View
	private View LoadingView = null;
	/**
	 * Fade duration in milliseconds, used by both the fade-in in ShowLoading and the fade-out in
	 * HideLoading.
	 */
	private int LoadingAnimTime = 200;
	
	// Waiting View
	private View WaitingView = null;
	/**
	 * The spinner child of WaitingView, kept so CloseWaitingView can stop its endless rotation
	 * before the overlay is removed.
	 */
	private View WaitingSpinView = null;
	/**
	 * Remaining time budget in milliseconds for the waiting overlay; ShowWaiting overwrites it and
	 * each spinner turn subtracts 1000.
	 */
	private int WaitingTimer = 12000;


	// External Value set
	public void Setup(Activity InActivity, Handler InHandler) {
		MainActivity = InActivity;
		MainHandler = InHandler;
	}

	/*******************************************************************************
	 *
	 * Loading
	 *
	 ******************************************************************************/

	// ShowLoading
	public void ShowLoading(int InDelayTime, int InMaxTime, String InText) {

		if (!bOpenedLoading) {

			bOpenedLoading = true;

			MainHandler.postDelayed(new Runnable() {

				@SuppressLint("InflateParams")
				public void run() {

					// Checked when the delay expires, not when the runnable is posted: if
					// HideLoading ran in between, the flag is false and nothing is built, and the
					// null check stops a second overlay from being added.
					if (bOpenedLoading && LoadingView == null) {

						LayoutInflater LI = (LayoutInflater)AppActivity.Instance().getSystemService(
								Context.LAYOUT_INFLATER_SERVICE);

						LoadingView = LI.inflate(R.layout.progress_view, null);

						LoadingView.setBackgroundColor(Color.TRANSPARENT);
						LoadingView.setFocusable(false);
						LoadingView.setClickable(false);
						LoadingView.setFocusableInTouchMode(false);
						
						// The layout holds both the loading and the waiting parts; the waiting
						// part is hidden here so only the loading part shows, and ShowWaiting does
						// the opposite.
						View V = LoadingView.findViewById( R.id.progress_waiting_view);
						if( V != null) {
							V.setVisibility(View.INVISIBLE);
						}
						
						// Added on top of the existing content at full size; CloseLoadingView
						// later removes it through its parent.
						MainActivity.addContentView(LoadingView, new ViewGroup.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.MATCH_PARENT));


						// Fades from transparent to opaque over LoadingAnimTime, and the listener
						// does nothing at the end, so the view simply stays.
						Animation FadeInAnim = new AlphaAnimation(0.0f, 1.0f);
						FadeInAnim.setDuration(LoadingAnimTime);
						FadeInAnim.setAnimationListener(new AnimationListener() {

							@Override
							public void onAnimationStart(Animation arg0) { }
							@Override
							public void onAnimationRepeat(Animation arg0) { }
							@Override
							public void onAnimationEnd(Animation arg0) { }

						});
						
						LoadingView.setAnimation(FadeInAnim);
						LoadingView.startAnimation(FadeInAnim);

					}
				}
			}, InDelayTime);

		}

	}

	// HideLoading
	public void HideLoading() {

		if (bOpenedLoading) {
			bOpenedLoading = false;

			MainHandler.post(new Runnable() {
				public void run() {

					// If the hide came during the show delay, no view was built and there is
					// nothing to fade; the pending show runnable will then find the flag cleared.
					if (LoadingView != null) {

						Animation FadeOutAnim = new AlphaAnimation(1.0f, 0.0f);
						FadeOutAnim.setDuration(LoadingAnimTime);
						FadeOutAnim.setAnimationListener(new AnimationListener() {

							@Override
							public void onAnimationStart(Animation arg0) { }
							@Override
							public void onAnimationRepeat(Animation arg0) { }
							@Override
							public void onAnimationEnd(Animation arg0){
								// Removal waits for the fade-out to end, so for LoadingAnimTime ms
								// the view is still attached and LoadingView is still non-null.
								CloseLoadingView();
							}

						});

						LoadingView.setAnimation(FadeOutAnim);
						LoadingView.startAnimation(FadeOutAnim);

					}
				}
			});

		}

	}

	// CloseLoadingView
	private void CloseLoadingView() {

		bOpenedLoading = false;

		if (LoadingView != null) {
			// The animation is cleared before detaching, and the field is dropped so the next show
			// inflates a fresh view.
			LoadingView.clearAnimation();

			ViewGroup VG = (ViewGroup) LoadingView.getParent();

			if (VG != null) {
				VG.removeView(LoadingView);
			}

			LoadingView = null;
		}

	}
	
	
	/*******************************************************************************
	 *
	 * Waiting
	 *
	 ******************************************************************************/

	public void ShowWaiting(int InDelayTime, int InMaxTime, String InText) {

		// Written before the flag check, so calling ShowWaiting again while the overlay is pending
		// or visible restarts the time budget without building a second view.
		WaitingTimer = InMaxTime;

		if (!bOpenedWaiting) {

			bOpenedWaiting = true;

			MainHandler.postDelayed(new Runnable() {
				public void run() {

					if (bOpenedWaiting && WaitingView == null) {

						float ViewScaleW = (float) AppActivity.Instance().ScreenSizeX / AppActivity.Instance().ResolutionW;
				
						LayoutInflater LI = (LayoutInflater) AppActivity.Instance().getSystemService( Context.LAYOUT_INFLATER_SERVICE);

						WaitingView = LI.inflate(R.layout.progress_view, null);

						WaitingView.setBackgroundColor(Color.TRANSPARENT);
						WaitingView.setFocusable(false);
						WaitingView.setClickable(false);
						WaitingView.setFocusableInTouchMode(false);
						
						View V = WaitingView.findViewById( R.id.progress_loading_view);
						if( V != null) {
							V.setVisibility(View.INVISIBLE);
						}
						
						WaitingSpinView = WaitingView.findViewById( R.id.progress_waiting_view);
						
						
						// Spinner image size (132) scaled from design resolution to screen width
						float ImgSize = 44 * 3 * ViewScaleW;
						
						ViewGroup.LayoutParams LP = WaitingSpinView.getLayoutParams();
						
						// Example: with ScreenSizeX 1080 and ResolutionW 720 the scale is 1.5, so
						// the spinner becomes 198 by 198 px; the int cast drops any fraction.
						LP.width = (int)(44 * 3 * ViewScaleW);
						LP.height = (int)(44 * 3 * ViewScaleW);
						
						WaitingSpinView.setLayoutParams(LP);

						Logger.Log( "WaitingView ImgW:" + LP.width + " ImgH:" + LP.height);
						
						MainActivity.addContentView(WaitingView, new ViewGroup.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.MATCH_PARENT));

						// The pivot at ImgSize/2 on both axes is the centre of the spinner sized
						// above, so it turns in place; in the 198 px example the pivot is at 99,
						// 99.
						Animation RotateAnim = new RotateAnimation( 0.0f, 360.0f, ImgSize / 2 , ImgSize / 2);
						RotateAnim.setDuration(1000);
						RotateAnim.setRepeatCount(Animation.INFINITE);
						RotateAnim.setInterpolator(new LinearInterpolator());

						RotateAnim.setAnimationListener(new AnimationListener() {
							public void onAnimationStart(Animation arg0) { }

							public void onAnimationEnd(Animation arg0) { }

							// Each repeat marks one 1000 ms turn, so the budget is counted in
							// whole turns: with InMaxTime 12000 the overlay closes on the twelfth
							// repeat, about 12 s after it appeared, and a budget of 0 or less
							// closes it on the first repeat.
							public void onAnimationRepeat(Animation arg0) {
								WaitingTimer -= 1000;

								if (WaitingTimer <= 0) {
									HideWaiting();
								}
							}
						});

						WaitingSpinView.setAnimation(RotateAnim);
						WaitingSpinView.startAnimation(RotateAnim);

					}
				}
			}, InDelayTime);

		}

	}

	// HideWaiting
	public void HideWaiting() {

		if (bOpenedWaiting) {

			// Clearing the flag here also cancels a show still waiting out its delay, because that
			// runnable checks the flag before building anything.
			bOpenedWaiting = false;

			MainHandler.post(new Runnable() {
				public void run() {
					// The overlay is removed at once, with no fade, unlike HideLoading.
					CloseWaitingView();
				}
			});

		}

	}

	// CloseWaitingView
	private void CloseWaitingView() {

		bOpenedWaiting = false;

		if (WaitingView != null) {

			if (WaitingSpinView != null) {
				// The rotation repeats forever, so it is cleared here before the spinner and
				// overlay references are dropped.
				WaitingSpinView.clearAnimation();
				WaitingSpinView = null;
			}

			ViewGroup VG = (ViewGroup) WaitingView.getParent();

			if (VG != null) {
				VG.removeView(WaitingView);
			}

			WaitingView = null;
		}

	}
	

}
