/*
 * Holds one promotion record as string fields and moves it between JSON and memory. setJson fills
 * every field from a JSONObject using the KEY_ constants, and toJsonObject and toJsonString write
 * the same fifteen keys back, so the constants are the shared schema for both directions.
 * Flag-like values such as try-marketing, today-not-show and download-HTML are kept as the strings
 * "true"/"false" rather than booleans. The reward count is a decimal string that
 * increseRewardCount parses and rewrites. The dump methods only write fields to the debug log.
 */
package com.evtato.tagcp.data;

import com.evtato.tagcp.common.LOG;

import org.json.JSONException;
import org.json.JSONObject;

public class CpPromotionProduct
{
	/**
	 * JSON key names, each used by setJson and by both serializers, so setJson can only read
	 * objects written with the same names; renaming one changes the stored format.
	 */
	public	static	final	String	KEY_PROMOTION_ID	= "KEY_PROMOTION_ID";
	public	static	final	String	KEY_TYPE			= "KEY_TYPE";
	public	static	final	String	KEY_PACKAGE_NAME	= "KEY_PACKAGE_NAME";
	public	static	final	String	KEY_MARKETTING_URL	= "KEY_MARKETTING_URL";
	public	static	final	String	KEY_OPEN_TIME		= "KEY_OPEN_TIME";
	public	static	final	String	KEY_CLOSE_TIME		= "KEY_CLOSE_TIME";
	public	static	final	String	KEY_UPDATE_TIME		= "KEY_UPDATE_TIME";
	public	static	final	String	KEY_TRY_MARKETTING	= "KEY_TRY_MARKETTING";
	public	static	final	String	KEY_TRY_REWARD		= "KEY_TRY_REWARD";
	public	static	final	String	KEY_TODAY_NOT_SHOW	= "KEY_TODAY_NOT_SHOW";
	public	static	final	String	KEY_REWARD_ITEM		= "KEY_REWARD_ITEM";
	public	static	final	String	KEY_REWARD_COUNT	= "KEY_REWARD_COUNT";
	public	static	final	String	KEY_DOWNLOAD_HTML	= "KEY_DOWNLOAD_HTML";
	public	static	final	String	KEY_SERVER_ID		= "KEY_SERVER_ID";
	public	static	final	String	KEY_CHARACTER_ID	= "KEY_CHARACTER_ID";
	
	/**
	 * Starting values: identity and time fields are null, flags are "false", the reward item is
	 * empty, the reward count is "1" and the server and character ids are "0"; setJson replaces
	 * all of them when every key is present.
	 */
	private	String	_promotionId		= null;
	private	String	_type				= null;
	private	String	_packageName		= null;
	private	String	_markettingUrl		= null;
	private	String	_openTime			= null;
	private	String	_closeTime			= null;
	private	String	_updateTime			= null;
	private	String	_tryMarketting		= "false";
	private	String	_tryReward			= "false";
	private	String	_todayNotShow		= "false";
	private	String	_rewardItem			= "";
	private	String	_rewardCount		= "1";
	private String	_downloadHtml		= "false";
	private String	_serverId			= "0";
	private String	_characterId		= "0";
	
	/**
	 * Parses the count as a base-10 int, adds one and stores it back as a string, so "1" becomes
	 * "2". A null or non-numeric count makes Integer.parseInt throw NumberFormatException and
	 * leaves the field unchanged, and "2147483647" wraps to "-2147483648". Apart from setJson this
	 * is the only way the count changes, as there is no setter for it.
	 */
	public	void	increseRewardCount()
	{
		int	count = Integer.parseInt(_rewardCount);
		count++;
		_rewardCount = Integer.toString(count);
	}
	
	public	void	setPromotionId(String promotionId)		{	_promotionId		= promotionId;	}
	public	void	setType(String type)					{	_type				= type;	}
	public	void	setPackageName(String packageName)		{	_packageName		= packageName;	}
	public	void	setMarkettingUrl(String markettingUrl)	{	_markettingUrl		= markettingUrl;	}
	public	void	setOpenTime(String openTime)			{	_openTime			= openTime;	}
	public	void	setCloseTime(String closeTime)			{	_closeTime			= closeTime;	}
	public	void	setUpdateTime(String updateTime)		{	_updateTime			= updateTime;	}
	public	void	setTryMarketting(String tryMarketting)	{	_tryMarketting		= tryMarketting;	}
	public	void	setTryReward(String tryReward)			{	_tryReward			= tryReward;	}
	public	void	setTodayNotShow(String todayNotShow)	{	_todayNotShow		= todayNotShow;	}
	public	void	setRewardItem(String rewardItem)		{	_rewardItem			= rewardItem;	}
	public	void	setDownloadHtml(String downloadHtml)	{	_downloadHtml		= downloadHtml;	}
	public	void	setServerId(String serverId)			{	_serverId			= serverId;	}
	public	void	setCharacterId(String characterId)		{	_characterId		= characterId;	}
	
	public	String	getPromotionId()		{	return	_promotionId;	}
	public	String	getType()				{	return	_type;	}
	public	String	getPackageName()		{	return	_packageName;	}
	public	String	getMarkettingUrl()		{	return	_markettingUrl;	}
	public	String	getOpenTime()			{	return	_openTime;	}
	public	String	getCloseTime()			{	return	_closeTime;	}
	public	String	getUpdateTime()			{	return	_updateTime;	}
	public	String	getTryMarketting()		{	return	_tryMarketting;	}
	public	String	getTryReward()			{	return	_tryReward;	}
	public	String	getTodayNotShow()		{	return	_todayNotShow;	}
	public	String	getRewardItem()			{	return	_rewardItem; }
	public	String	getRewardCount()		{	return	_rewardCount; }
	public	String	getDownloadHtml()		{	return	_downloadHtml;	}
	public	String	getServerId()			{	return	_serverId; }
	public	String	getCharacterId()		{	return	_characterId; }
	
	/**
	 * Fields are assigned in the order below. getString throws JSONException when a key is
	 * missing, so fields before that key take the new values while the rest keep their old ones.
	 * The exception is only printed and never reaches the caller, who cannot tell a partial load
	 * from a full one.
	 */
	public	void	setJson(JSONObject object)
	{
		try	{
			_promotionId		= object.getString(KEY_PROMOTION_ID);
			_type				= object.getString(KEY_TYPE);
			_packageName		= object.getString(KEY_PACKAGE_NAME);
			_markettingUrl		= object.getString(KEY_MARKETTING_URL);
			_openTime			= object.getString(KEY_OPEN_TIME);
			_closeTime			= object.getString(KEY_CLOSE_TIME);
			_updateTime			= object.getString(KEY_UPDATE_TIME);
			_tryMarketting		= object.getString(KEY_TRY_MARKETTING);
			_tryReward			= object.getString(KEY_TRY_REWARD);
			_todayNotShow		= object.getString(KEY_TODAY_NOT_SHOW);
			_rewardItem			= object.getString(KEY_REWARD_ITEM);
			_rewardCount		= object.getString(KEY_REWARD_COUNT);
			_downloadHtml		= object.getString(KEY_DOWNLOAD_HTML);
			_serverId			= object.getString(KEY_SERVER_ID);
			_characterId		= object.getString(KEY_CHARACTER_ID);
		}
		catch	(JSONException e)	{	e.printStackTrace();	}
	}
	
	public	JSONObject	toJsonObject()
	{
		// Builds a new object on every call, so changes to the returned JSONObject do not affect
		// this instance. With a null value, put removes the key instead of storing null, so a
		// record whose id, type or times are still null yields an object without those keys.
		JSONObject	object = new JSONObject();
		try	{
			object.put(KEY_PROMOTION_ID,	_promotionId);
			object.put(KEY_TYPE,			_type);
			object.put(KEY_PACKAGE_NAME,	_packageName);
			object.put(KEY_MARKETTING_URL,	_markettingUrl);
			object.put(KEY_OPEN_TIME,		_openTime);
			object.put(KEY_CLOSE_TIME,		_closeTime);
			object.put(KEY_UPDATE_TIME,		_updateTime);
			object.put(KEY_TRY_MARKETTING,	_tryMarketting);
			object.put(KEY_TRY_REWARD,		_tryReward);
			object.put(KEY_TODAY_NOT_SHOW,	_todayNotShow);
			object.put(KEY_REWARD_ITEM,		_rewardItem);
			object.put(KEY_REWARD_COUNT,	_rewardCount);
			object.put(KEY_DOWNLOAD_HTML,	_downloadHtml);
			object.put(KEY_SERVER_ID,		_serverId);
			object.put(KEY_CHARACTER_ID,	_characterId);
		}
		catch (JSONException e) {	e.printStackTrace();	}
		return	object;
	}
	
	public	String	toJsonString()
	{
		// Same key/value set as toJsonObject, returned as compact JSON text through toString.
		JSONObject	object = new JSONObject();
		try	{
			object.put(KEY_PROMOTION_ID,	_promotionId);
			object.put(KEY_TYPE,			_type);
			object.put(KEY_PACKAGE_NAME,	_packageName);
			object.put(KEY_MARKETTING_URL,	_markettingUrl);
			object.put(KEY_OPEN_TIME,		_openTime);
			object.put(KEY_CLOSE_TIME,		_closeTime);
			object.put(KEY_UPDATE_TIME,		_updateTime);
			object.put(KEY_TRY_MARKETTING,	_tryMarketting);
			object.put(KEY_TRY_REWARD,		_tryReward);
			object.put(KEY_TODAY_NOT_SHOW,	_todayNotShow);
			object.put(KEY_REWARD_ITEM,		_rewardItem);
			object.put(KEY_REWARD_COUNT,	_rewardCount);
			object.put(KEY_DOWNLOAD_HTML,	_downloadHtml);
			object.put(KEY_SERVER_ID,		_serverId);
			object.put(KEY_CHARACTER_ID,	_characterId);
		}
		catch (JSONException e)	{	e.printStackTrace();	}
		return	object.toString();
	}
	
	/**
	 * Logs each field except _rewardCount, one debug line apiece, with labels padded so the values
	 * line up.
	 */
	public	void	dumpLog()
	{
		LOG.debug(">> dumpLog");
		LOG.debug("++ _promotionId      : " + _promotionId);
		LOG.debug("++ _type             : " + _type);
		LOG.debug("++ _packageName      : " + _packageName);
		LOG.debug("++ _markettingUrl    : " + _markettingUrl);
		LOG.debug("++ _openTime         : " + _openTime);
		LOG.debug("++ _closeTime        : " + _closeTime);
		LOG.debug("++ _updateTime       : " + _updateTime);
		LOG.debug("++ _tryMarketting    : " + _tryMarketting);
		LOG.debug("++ _tryReward        : " + _tryReward);
		LOG.debug("++ _todayNotShow     : " + _todayNotShow);
		LOG.debug("++ _rewardItem       : " + _rewardItem);
		LOG.debug("++ _downloadHtml     : " + _downloadHtml);
		LOG.debug("++ _serverId         : " + _serverId);
		LOG.debug("++ _characterId      : " + _characterId);
	}
	
	/**
	 * Shorter dump limited to the id, type, package and the three flags, closed by an end marker
	 * line.
	 */
	public	void	dumpEssentialLog()
	{
		LOG.debug(">> promotion product");
		LOG.debug("++ _promotionId      : " + _promotionId);
		LOG.debug("++ _type             : " + _type);
		LOG.debug("++ _packageName      : " + _packageName);
		LOG.debug("++ _tryMarketting    : " + _tryMarketting);
		LOG.debug("++ _tryReward        : " + _tryReward);
		LOG.debug("++ _downloadHtml     : " + _downloadHtml);
		LOG.debug("-- end");
	}
}
