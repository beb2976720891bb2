/*
 * Test screen for the SDK. onCreate reads the application's manifest meta-data to show the
 * application id and whether the staging or real server is used, and the layout's buttons route to
 * CpManager popups and promotions, the stored log, and TATracking install and character events.
 * Back presses open the exit popup instead of closing, and the activity finishes only through that
 * popup's listener. Promotion rewards come back through onActivityResult, which confirms the
 * reward with CpManager and prints its details, while the network callbacks do nothing.
 */
package com.evtato.tagcp.test;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.evtato.tagcp.CpManager;
import com.evtato.tagcp.common.DeviceAppInfo;
import com.evtato.tagcp.common.FEATURES;
import com.evtato.tagcp.common.InternalStorage;
import com.evtato.tagcp.common.LOG;
import com.evtato.tagcp.common.Util;
import com.evtato.tagcp.network.CpNetworkInterface;
import com.evtato.tracking.TATracking;
import com.telnodor.PDSg.R;

public class TAMainActivity extends Activity implements CpNetworkInterface {
	/**
	 * Result area written by the log buttons and by onActivityResult.
	 */
	private TextView _textView = null;

	/**
	 * Handed to showExitPopup from both the back key and the exit button; its only action is
	 * finish(), so this is what actually closes the activity.
	 */
	private View.OnClickListener _clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			LOG.debug(">> onClick");
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LOG.debug(">> onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ta_main);
		_textView = (TextView) findViewById(R.id.text_main_result);

		TextView titleView = (TextView) findViewById(R.id.text_main_version);
		titleView.setText("TAGSDK version : 2.6.6 (2015-12-02 15:00:00)");

		try {
			ApplicationInfo ai = getPackageManager().getApplicationInfo(
					getPackageName(), PackageManager.GET_META_DATA);

			// Without a meta-data bundle the id and server labels keep their layout text.
			if (ai.metaData != null) {

				String applicationID = ai.metaData
						.getString("com.evtato.tagcp.sdk.ApplicationId");
				titleView = (TextView) findViewById(R.id.text_main_application_id);
				titleView.setText("Application ID : " + applicationID);

				boolean developMode = ai.metaData
						.getBoolean("com.evtato.tagcp.sdk.DevelopMode");
				// This code only sets the static FEATURES flag to true and never clears it, so
				// once develop mode is read it stays on for the rest of the process.
				if (developMode) {
					FEATURES.SUPPORT_DEVLOPMODE = true;
					titleView = (TextView) findViewById(R.id.text_main_server);
					titleView.setText("Staging Server...");
				} else {
					titleView = (TextView) findViewById(R.id.text_main_server);
					titleView.setText("Real Server...");
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed is not called, so the back key alone does not close the screen.
		CpManager.getInstance().showExitPopup(TAMainActivity.this,
				_clickListener);
	}

	public void onButtonClick(View view) throws Throwable {
		switch (view.getId())

		{
		case R.id.button_main_marketing_show_marketing:
			LOG.debug("++ button_main_marketing_show_marketing");
			// Fixed test arguments; the user key and character id match those sent by the
			// character tracking button.
			CpManager.getInstance().showPromotion(this, "TESTUSERKEY01",
					"KOREA", "character_01", "01", "0");
			break;

		case R.id.button_main_marketing_show_exit_popup:
			LOG.debug("++ button_main_marketing_show_exit_popup");
			CpManager.getInstance().showExitPopup(TAMainActivity.this,
					_clickListener);
			break;

		case R.id.button_main_marketing_notice_dialog:
			LOG.debug("++ button_main_marketing_notice_dialog");
			CpManager.getInstance().showNoticeDialog(this);
			break;

		// This case and the join and login cases only log the button and do nothing else.
		case R.id.button_main_marketing_test:
			LOG.debug("++ button_main_marketing_test");
			break;

		case R.id.button_main_marketing_list:
			LOG.debug("++ button_main_marketing_list");
			// Shows the log kept by Util; the next case clears it and replaces the text with a
			// notice.
			_textView.setText(Util.getLog(this));
			break;

		case R.id.button_main_marketing_promotion:
			LOG.debug("++ button_main_marketing_promotion");
			Util.clearLog(this);
			_textView.setText("Log Clear...");
			break;

		case R.id.button_main_marketing_join_save:
			LOG.debug("++ button_main_marketing_join_save");
			break;

		case R.id.button_main_marketing_join_check:
			LOG.debug("++ button_main_marketing_join_check");
			break;

		case R.id.button_tracking_tracking_install:
			LOG.debug("++ button_tracking_tracking_install");
		{
			// adId is always null here, and contentsId stays null when the manifest has no
			// meta-data; both are passed to traceInstall as they are.
			String contentsId = null;
			String appCode = "TEST_APP_CODE";
			String adId = null;
			String androidId = DeviceAppInfo.getAndroidId(this);

			try {
				ApplicationInfo ai = getPackageManager().getApplicationInfo(
						getPackageName(), PackageManager.GET_META_DATA);
				if (ai.metaData != null) {
					contentsId = ai.metaData
							.getString("com.evtato.tagcp.sdk.ApplicationId");
					boolean developMode = ai.metaData
							.getBoolean("com.evtato.tagcp.sdk.DevelopMode");

					LOG.debug("++ contentsId : " + contentsId);
					LOG.debug("++ developMode : " + developMode);

					if (developMode) {
						FEATURES.SUPPORT_DEVLOPMODE = true;
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				LOG.debug("-- return");
				// This break leaves the whole switch, so traceInstall is skipped when the package
				// lookup fails.
				break;
			}

			TATracking.traceInstall(contentsId, appCode, adId, androidId);
		}

		break;

		case R.id.button_tracking_tracking_login:
			LOG.debug("++ button_tracking_tracking_login");
			break;

		case R.id.button_tracking_tracking_character:
			LOG.debug("++ button_tracking_tracking_character");
		{
			String contentsId = null;
			String userKey = "TESTUSERKEY01";
			String serverName = "server_01";
			String characterId = "character_01";
			String paymentAmountUSD = "34";
			String characterMoneyAmount = "2";

			try {
				ApplicationInfo ai = getPackageManager().getApplicationInfo(
						getPackageName(), PackageManager.GET_META_DATA);
				if (ai.metaData != null) {
					contentsId = ai.metaData
							.getString("com.evtato.tagcp.sdk.ApplicationId");
					boolean developMode = ai.metaData
							.getBoolean("com.evtato.tagcp.sdk.DevelopMode");

					LOG.debug("++ contentsId : " + contentsId);
					LOG.debug("++ developMode : " + developMode);

					if (developMode) {
						FEATURES.SUPPORT_DEVLOPMODE = true;
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				LOG.debug("-- return");
				break;
			}

			// The referrer comes from InternalStorage; the payment and money amounts are sent as
			// strings.
			String referrer = InternalStorage.getReferrer(this);
			String androidId = DeviceAppInfo.getAndroidId(this);

			TATracking.traceCharacter(contentsId, userKey, referrer, androidId,
					serverName, characterId, paymentAmountUSD,
					characterMoneyAmount);
		}
		break;
		case R.id.button_tracking_tracking_purchase:
			LOG.debug("++ button_tracking_tracking_purchase");
			break;
		}
	}

	/**
	 * Only resultCode CpManager.PROMOTION_ACTIVITY_FINISH is handled; requestCode is logged but never
	 * checked.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		LOG.debug(">> onActivityResult");
		LOG.debug("++ requestCode : " + requestCode);
		LOG.debug("++ resultCode : " + resultCode);

		super.onActivityResult(requestCode, resultCode, intent);

		if (CpManager.PROMOTION_ACTIVITY_FINISH == resultCode) {
			LOG.debug("++ PROMOTION_ACTIVITY_FINISH");

			// A null intent ends handling without completing any reward or changing the text.
			if (intent != null) {
				String promotionId = intent
						.getStringExtra("PROMOTION_INTENT_REWARD_PROMOTION_ID");
				String rewardItem = intent
						.getStringExtra("PROMOTION_INTENT_REWARD_ITEM");
				String serverId = intent
						.getStringExtra("PROMOTION_INTENT_REWARD_SERVER_ID");
				String characterId = intent
						.getStringExtra("PROMOTION_INTENT_REWARD_CHARACTER_ID");

				LOG.debug("++ promotionId : " + promotionId);
				LOG.debug("++ rewardItem : " + rewardItem);

				// Reports the reward as completed using only the promotion id; the server and
				// character ids are just displayed.
				CpManager.getInstance().completePromotionReward(this,
						promotionId);

				String result = "promotionId = " + promotionId
						+ "\nrewardItem = " + rewardItem + "\nserverId = "
						+ serverId + "\ncharacterId = " + characterId;

				_textView.setText(result);
			}
		}
	}

	/**
	 * Required by CpNetworkInterface; both callbacks are empty, so network results reaching this
	 * activity are dropped.
	 */
	@Override
	public void completeNetwork(CpNetworkStatus requestCode, String data) {
	}

	@Override
	public void failNetwork() {
	}
}
