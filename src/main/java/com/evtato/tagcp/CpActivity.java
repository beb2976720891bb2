package com.evtato.tagcp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.evtato.tagcp.common.FEATURES;
import com.evtato.tagcp.common.InternalStorage;
import com.evtato.tagcp.common.LOG;
import com.evtato.tagcp.data.CpPromotionManager;
import com.evtato.tagcp.data.CpPromotionProduct;
import com.evtato.tagcp.network.CpHttpGet;
import com.evtato.tagcp.network.CpNetworkInterface;
import com.evtato.tagcp.resource.CpTextManager;
import com.evtato.tagcp.ui.CpPromotionLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The promotion screen started by CpManager.showPromotion. It asks the promotion server for the
 * list, fetches each entry's page into filesDir, shows the entries one at a time and ends with
 * CpManager.PROMOTION_ACTIVITY_FINISH, with the reward intent when an entry is owed one.
 */
public class CpActivity extends Activity implements CpNetworkInterface {

	private String _cid = null;
	private String _serverUrl = null;
	private String _userKey = null;
	private String _serverId = null;
	private String _characterId = null;
	private String _characterLv = null;
	private String _vipLevel = null;

	/* Every entry of the answer in its order; the same objects as in CpPromotionManager's lists */
	private ArrayList<CpPromotionProduct> _entries = new ArrayList<CpPromotionProduct>();
	private int _pageIndex = 0;
	private int _showIndex = 0;
	private CpNetworkStatus _request = null;
	private CpPromotionLayout _layout = null;

	/**
	 * Closing an entry: a ticked box hides it for the rest of today.
	 */
	private View.OnClickListener _closeListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			LOG.debug(">> onClick");
			CpPromotionLayout layout = (CpPromotionLayout) v;
			if (layout.isChecked()) {
				layout.getProduct().setTodayNotShow(today());
			}
			CpPromotionManager.getInstance().savePromotionInfo(CpActivity.this);
			showNext();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LOG.debug(">> onCreate");
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		_userKey = intent.getStringExtra("userKey");
		_serverId = intent.getStringExtra("serverId");
		_characterId = intent.getStringExtra("characterId");
		_characterLv = intent.getStringExtra("characterLv");
		_vipLevel = intent.getStringExtra("vipLevel");

		try {
			ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			if (null != ai.metaData) {
				_cid = ai.metaData.getString("com.evtato.tagcp.sdk.ApplicationId");
				_serverUrl = ai.metaData.getString("com.evtato.tagcp.sdk.ServerUrl");

				boolean developMode = ai.metaData.getBoolean("com.evtato.tagcp.sdk.DevelopMode");
				LOG.debug("++ contentsId : " + _cid);
				LOG.debug("++ developMode : " + developMode);
				if (developMode) {
					FEATURES.SUPPORT_DEVLOPMODE = true;
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		TextView loading = new TextView(this);
		loading.setGravity(Gravity.CENTER);
		loading.setText(CpTextManager.getText(this, CpTextManager.TEXT_LOADING));
		setContentView(loading);

		// The lists are filled anew from this visit's answer.
		CpPromotionManager.getInstance().removePromotionList();
		CpPromotionManager.getInstance().removeEventList();

		String url = _serverUrl + "promotion.json?cid=" + encode(_cid) + "&uid=" + encode(_userKey)
				+ "&serverID=" + encode(_serverId) + "&charID=" + encode(_characterId)
				+ "&charLv=" + encode(_characterLv) + "&vipLv=" + encode(_vipLevel);
		_request = CpNetworkStatus.PROMOTION_LIST;
		new CpHttpGet(url, _request, this).start();
	}

	/**
	 * The player may come back from a promotion's link: an entry owed its reward ends the screen.
	 */
	@Override
	protected void onResume() {
		LOG.debug(">> onResume");
		super.onResume();
		finishWithReward();
	}

	@Override
	public void onBackPressed() {
		LOG.debug(">> onBackPressed");
		if (_layout != null) {
			_layout.onBackPressed();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void completeNetwork(CpNetworkStatus requestCode, String data) {
		LOG.debug(">> completeNetwork");
		LOG.debug("++ requestCode : " + requestCode);

		if (requestCode == CpNetworkStatus.PROMOTION_LIST) {
			receiveList(data);
		} else {
			savePage(data);
		}
	}

	/**
	 * A failed list request ends the screen without a reward; a failed page is passed over.
	 */
	@Override
	public void failNetwork() {
		LOG.debug(">> failNetwork");
		LOG.debug("++ request : " + _request);

		if (_request == CpNetworkStatus.PROMOTION_LIST) {
			setResult(CpManager.PROMOTION_ACTIVITY_FINISH);
			finish();
		} else {
			_pageIndex++;
			nextPage();
		}
	}

	private void receiveList(String data) {
		LOG.debug(">> receiveList");

		// The player's own flags, server and character of entries already cached carry over to the new answer.
		HashMap<String, CpPromotionProduct> cached = new HashMap<String, CpPromotionProduct>();
		String recvData = InternalStorage.getCacheFile(this);
		if (recvData != null) {
			try {
				JSONArray jarr = new JSONArray(recvData);
				for (int idx = 0; idx < jarr.length(); idx++) {
					CpPromotionProduct pd = new CpPromotionProduct();
					pd.setJson(jarr.getJSONObject(idx));
					cached.put(pd.getPromotionId(), pd);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		try {
			JSONArray jarr = new JSONArray(data);
			for (int idx = 0; idx < jarr.length(); idx++) {
				CpPromotionProduct pd = new CpPromotionProduct();
				pd.setJson(jarr.getJSONObject(idx));

				CpPromotionProduct old = cached.get(pd.getPromotionId());
				if (old != null) {
					pd.setTryMarketting(old.getTryMarketting());
					pd.setTryReward(old.getTryReward());
					pd.setTodayNotShow(old.getTodayNotShow());
					pd.setServerId(old.getServerId());
					pd.setCharacterId(old.getCharacterId());
				}

				if (pd.getType().equals("P") || pd.getType().equals("p")) {
					CpPromotionManager.getInstance().addPromotionProduct(pd);
				} else {
					CpPromotionManager.getInstance().addEventProduct(pd);
				}
				_entries.add(pd);
			}
		} catch (JSONException e) {
			// Entries read before the fault stay.
			e.printStackTrace();
		}
		CpPromotionManager.getInstance().savePromotionInfo(this);

		if (finishWithReward()) {
			return;
		}
		_pageIndex = 0;
		nextPage();
	}

	/**
	 * Asks for the first page from _pageIndex on that is not in filesDir yet; when all are there,
	 * starts showing.
	 */
	private void nextPage() {
		while (_pageIndex < _entries.size()) {
			CpPromotionProduct pd = _entries.get(_pageIndex);
			if (!pageFile(pd).exists()) {
				_request = CpNetworkStatus.PROMOTION_HTML;
				new CpHttpGet(_serverUrl + pd.getPromotionId() + ".html", _request, this).start();
				return;
			}
			pd.setDownloadHtml("true");
			_pageIndex++;
		}
		CpPromotionManager.getInstance().savePromotionInfo(this);
		showNext();
	}

	private void savePage(String data) {
		CpPromotionProduct pd = _entries.get(_pageIndex);
		LOG.debug(">> savePage : " + pd.getPromotionId());
		try {
			FileOutputStream outs = new FileOutputStream(pageFile(pd));
			outs.write(data.getBytes("UTF-8"));
			outs.close();
			pd.setDownloadHtml("true");
		} catch (IOException e) {
			LOG.debug("++ page save failed - IOException");
			e.printStackTrace();
		}
		_pageIndex++;
		nextPage();
	}

	/**
	 * Shows the next entry not hidden for today; with none left the screen ends without a reward.
	 */
	private void showNext() {
		LOG.debug(">> showNext");
		while (_showIndex < _entries.size()) {
			CpPromotionProduct pd = _entries.get(_showIndex++);
			if (today().equals(pd.getTodayNotShow())) {
				LOG.debug("++ today not show : " + pd.getPromotionId());
				continue;
			}
			pd.setServerId(_serverId);
			pd.setCharacterId(_characterId);

			_layout = new CpPromotionLayout(this, pd, _cid, _userKey, _serverId, _characterId, _characterLv, _vipLevel);
			_layout.setOnClickListener(_closeListener);
			setContentView(_layout);
			return;
		}
		_layout = null;
		setResult(CpManager.PROMOTION_ACTIVITY_FINISH);
		finish();
	}

	/**
	 * An entry is owed its reward when its type is P or p, the player followed its link and the
	 * reward has not been given. The first such entry ends the screen with the reward intent.
	 */
	private boolean finishWithReward() {
		for (int idx = 0; idx < CpPromotionManager.getInstance().promotionListSize(); idx++) {
			CpPromotionProduct pd = CpPromotionManager.getInstance().objectAtPromotionIndex(idx);
			if ((pd.getType().equals("P") || pd.getType().equals("p"))
					&& pd.getTryMarketting().equals("true") && pd.getTryReward().equals("false")) {
				LOG.debug("++ reward : " + pd.getPromotionId());
				Intent intent = new Intent();
				intent.putExtra(CpManager.PROMOTION_INTENT_REWARD_PROMOTION_ID, pd.getPromotionId());
				intent.putExtra(CpManager.PROMOTION_INTENT_REWARD_ITEM, pd.getRewardItem());
				intent.putExtra(CpManager.PROMOTION_INTENT_REWARD_SERVER_ID, pd.getServerId());
				intent.putExtra(CpManager.PROMOTION_INTENT_REWARD_CHARACTER_ID, pd.getCharacterId());
				setResult(CpManager.PROMOTION_ACTIVITY_FINISH, intent);
				finish();
				return true;
			}
		}
		return false;
	}

	private File pageFile(CpPromotionProduct pd) {
		return new File(getFilesDir(), pd.getPromotionId() + ".html");
	}

	private static String today() {
		return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}
}
