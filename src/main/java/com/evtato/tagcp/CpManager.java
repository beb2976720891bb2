/*
 * Entry point a host Activity uses to open the promotion screen, an exit dialog and a notice
 * dialog, and to mark a promotion reward as received. It is a lazily created singleton with no
 * fields of its own. The state it shares lives in the CpPromotionManager singleton, whose lists
 * these methods refill from the JSON array that InternalStorage caches. showNoticeDialog refills
 * only when the event list is empty, while completePromotionReward clears both lists, reloads
 * them, marks the matching entry and saves.
 */
package com.evtato.tagcp;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.evtato.tagcp.common.BUILDS;
import com.evtato.tagcp.common.FEATURES;
import com.evtato.tagcp.common.InternalStorage;
import com.evtato.tagcp.common.LOG;
import com.evtato.tagcp.data.CpPromotionManager;
import com.evtato.tagcp.data.CpPromotionProduct;
import com.evtato.tagcp.ui.CpExitDialog;
import com.evtato.tagcp.ui.CpNoticeDialog;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CpManager {
	
	/* Intent Key */
	public static final String PROMOTION_INTENT_REWARD_PROMOTION_ID      = "PROMOTION_INTENT_REWARD_PROMOTION_ID";
	public static final String PROMOTION_INTENT_REWARD_SERVER_ID         = "PROMOTION_INTENT_REWARD_SERVER_ID";
	public static final String PROMOTION_INTENT_REWARD_CHARACTER_ID      = "PROMOTION_INTENT_REWARD_CHARACTER_ID";
	public static final String PROMOTION_INTENT_REWARD_ITEM              = "PROMOTION_INTENT_REWARD_ITEM";
	/* Activity Code */
	public static final int    PROMOTION_ACTIVITY_FINISH = 7000;
	/* Instance */
	private static CpManager   m_instance = null;
	
	/**
	 * Creates the instance on the first call and returns that same object afterwards.
	 */
	public static CpManager getInstance(){
		if(null == m_instance){
			m_instance = new CpManager();
		}
		return m_instance;
	}
	
	private CpManager(){
	}
	
	/**
	 * Checks the five identifiers in order and starts CpActivity for result with them as string
	 * extras; the first null or empty one is logged and the call returns without starting anything
	 * or reporting back.
	 */
	public void showPromotion(Activity activity, String userKey, String serverId, String characterId, String characterLv, String vipLevel){
		LOG.debug(">> showPromotion");
		LOG.debug("++ TACCP Library VERSION         : "+ BUILDS.VERSION);
		LOG.debug("++ TACCP Library DATE            : "+ BUILDS.BUILD_DATE);
		
		LOG.debug("++ userKey       [%s]", userKey);
		LOG.debug("++ serverId      [%s]", serverId);
		LOG.debug("++ characterId   [%s]", characterId);
		LOG.debug("++ characterLv   [%s]", characterLv);
		LOG.debug("++ vipLevel      [%s]", vipLevel);
		
		if (TextUtils.isEmpty(userKey)) {
			LOG.debug("++ User Key Error. null or blank");
			LOG.debug("-- return");
			return;
		}

		if (TextUtils.isEmpty(serverId)) {
			LOG.debug("++ serverId Error. null or blank");
			LOG.debug("-- return");
			return;
		}
		
		if (TextUtils.isEmpty(characterId)) {
			LOG.debug("++ characterId Error. null or blank");
			LOG.debug("-- return");
			return;
		}
		
		if (TextUtils.isEmpty(characterLv)) {
			LOG.debug("++ characterId Error. null or blank");
			LOG.debug("-- return");
			return;
		}
		
		if (TextUtils.isEmpty(vipLevel)) {
			LOG.debug("++ vipLevel Error. null or blank");
			LOG.debug("-- return");
			return;
		}
		
		// The extras use these literal key names, not the PROMOTION_INTENT_* constants above.
		Intent intent = new Intent(activity, CpActivity.class);
		intent.putExtra("userKey", userKey);
		intent.putExtra("serverId", serverId);
		intent.putExtra("characterId", characterId);
		intent.putExtra("characterLv", characterLv);
		intent.putExtra("vipLevel", vipLevel);
		activity.startActivityForResult(intent, CpManager.PROMOTION_ACTIVITY_FINISH);
		
	}
	
	/**
	 * Builds a new dialog on each call and passes the listener to CpExitDialog unchanged; touches
	 * outside the dialog do not dismiss it.
	 */
	public void showExitPopup(Activity activity, View.OnClickListener listener){
		LOG.debug(">> showExitPopup");
		CpExitDialog exit_popup = new CpExitDialog(activity, listener);
		exit_popup.setCanceledOnTouchOutside(false);
		exit_popup.show();
	}
	
	public void showNoticeDialog(final Activity activity){
		LOG.debug(">> showNoticeDialog");
		
		// Reloads only when the event list is empty: type P or p becomes a promotion and any other
		// type an event, so a cache with no events is parsed again on every call.
		if(CpPromotionManager.getInstance().getEventList().size() < 1){
			String recvData = InternalStorage.getCacheFile(activity);
			if(recvData != null){
				try {
					JSONArray jarr = new JSONArray(recvData);
					for(int idx=0; idx < jarr.length(); idx++){
						JSONObject json = jarr.getJSONObject(idx);
						CpPromotionProduct pd = new CpPromotionProduct();
						pd.setJson(json);
						
						if(pd.getType().equals("P") || pd.getType().equals("p")){
							CpPromotionManager.getInstance().addPromotionProduct(pd);
						}else {
							CpPromotionManager.getInstance().addEventProduct(pd);
						}
					}
					
				} catch (JSONException e) {
					// A parse error ends the loop; entries added before it stay in the lists.
					e.printStackTrace();
				}
			}
		}
		
		// An empty notice id, or no <id>.html in the app's internal files directory rather than
		// the cache directory, only shows a short toast.
		String noticeID =  CpPromotionManager.getInstance().getNoticeID();
		if(TextUtils.isEmpty(noticeID)){
			Toast.makeText(activity, "공지사항이 존재하지 않습니다.", Toast.LENGTH_SHORT).show();
		}else {
			File dir = activity.getFilesDir();
			File resultFile = new File(dir.getAbsolutePath(), noticeID+".html");
			if(!resultFile.exists()){
				Toast.makeText(activity, "공지사항이 존재하지 않습니다.(f)", Toast.LENGTH_SHORT).show();
			}else {
				CpNoticeDialog noticeDialog = new CpNoticeDialog(activity);
				noticeDialog.setCanceledOnTouchOutside(false);
				noticeDialog.show();
			}
		}
	}
	
	/**
	 * Reloads the cached promotions and marks the one with the given id as rewarded.
	 */
	public void completePromotionReward(final Activity activity, String promotionId){
		LOG.debug(">> completePromotionReward");
		LOG.debug("++ promotionId : " + promotionId);
		
		// An empty id returns before the lists are touched, so the manager keeps its current data.
		if(TextUtils.isEmpty(promotionId)){
			LOG.debug("++ Error promotionId == null or blank");
			LOG.debug("-- return");
			return;
		}
		
		// Both lists are cleared first so the reload below does not append copies of entries
		// already held.
		CpPromotionManager.getInstance().removeEventList();
		CpPromotionManager.getInstance().removePromotionList();
		
		String recvData = InternalStorage.getCacheFile(activity);
		if(recvData != null){
			try {
				JSONArray jarr = new JSONArray(recvData);
				for(int idx=0; idx < jarr.length(); idx++){
					JSONObject json = jarr.getJSONObject(idx);
					CpPromotionProduct pd = new CpPromotionProduct();
					pd.setJson(json);
					
					if(FEATURES.SUPPORT_DEVLOPMODE){
						pd.dumpLog();
					}else {
						pd.dumpEssentialLog();
					}
					
					// Unlike showNoticeDialog, every entry goes to the promotion list whatever its
					// type, which is why only that list is searched below.
					CpPromotionManager.getInstance().addPromotionProduct(pd);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// The loop continues after a match, so each entry with this id is marked, saved and
		// toasted; with no match nothing is saved or shown.
		for(int idx = 0; idx < CpPromotionManager.getInstance().promotionListSize(); idx++){
			CpPromotionProduct promotionProduct = CpPromotionManager.getInstance().objectAtPromotionIndex(idx);
			if(promotionProduct.getPromotionId().equals(promotionId)){
				promotionProduct.setTryReward("true");
				CpPromotionManager.getInstance().savePromotionInfo(activity);
				
				// Posting to the main looper puts the toast on the UI thread even when this method
				// runs on a worker thread.
				Handler mHandler = new Handler(Looper.getMainLooper());
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(activity, "리워드 지급을 완료 하였습니다.", Toast.LENGTH_SHORT).show();
					}
				}, 0);
				
			}
		}
	}
}
