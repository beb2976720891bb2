package com.evtato.tagcp.data;

import android.content.Context;

import com.evtato.tagcp.common.InternalStorage;
import com.evtato.tagcp.common.LOG;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Holds the promotion list (type P or p) and the event list (every other type) for the process.
 */
public class CpPromotionManager {

	private static CpPromotionManager m_instance = null;

	private ArrayList<CpPromotionProduct> _promotionList = new ArrayList<CpPromotionProduct>();
	private ArrayList<CpPromotionProduct> _eventList = new ArrayList<CpPromotionProduct>();

	public static CpPromotionManager getInstance() {
		if (null == m_instance) {
			m_instance = new CpPromotionManager();
		}
		return m_instance;
	}

	private CpPromotionManager() {
	}

	public void addPromotionProduct(CpPromotionProduct product) {
		_promotionList.add(product);
	}

	public void addEventProduct(CpPromotionProduct product) {
		_eventList.add(product);
	}

	public ArrayList<CpPromotionProduct> getEventList() {
		return _eventList;
	}

	public void removePromotionList() {
		_promotionList.clear();
	}

	public void removeEventList() {
		_eventList.clear();
	}

	public int promotionListSize() {
		return _promotionList.size();
	}

	public CpPromotionProduct objectAtPromotionIndex(int index) {
		return _promotionList.get(index);
	}

	/**
	 * The promotion id of the event list's first entry; null when the list is empty.
	 */
	public String getNoticeID() {
		if (_eventList.size() < 1) {
			return null;
		}
		return _eventList.get(0).getPromotionId();
	}

	/**
	 * Writes both lists, promotions first, as one JSON array into the cache file.
	 */
	public void savePromotionInfo(Context context) {
		LOG.debug(">> savePromotionInfo");
		JSONArray jarr = new JSONArray();
		for (CpPromotionProduct pd : _promotionList) {
			jarr.put(pd.toJsonObject());
		}
		for (CpPromotionProduct pd : _eventList) {
			jarr.put(pd.toJsonObject());
		}
		try {
			InternalStorage.setCacheFile(context, jarr.toString());
		} catch (IOException e) {
			LOG.debug("++ promotion info save failed - IOException");
			e.printStackTrace();
		}
	}
}
