/*
 * Returns UI strings by numeric id, choosing the Korean or English string table from the device's
 * current locale.
 */
package com.evtato.tagcp.resource;

import android.content.Context;

import java.util.Locale;

public class CpTextManager
{
	
	public	static	final	int	TEXT_OK				= 1;
	public	static	final	int	TEXT_CANCEL			= 2;
	public	static	final	int	TEXT_TODAY_NOT_SHOW	= 3;
	public	static	final	int	TEXT_EXIT_GAME		= 4;
	public	static	final	int	TEXT_LOADING		= 5;
	
	public	static	String	getText(Context context, int textID)
	{
		Locale	locale;
		locale	= context.getResources().getConfiguration().locale;
		
		// Matches on the locale string prefix, so "ko" and "ko_KR" both pick Korean; every other
		// locale falls back to English.
		if(locale.toString().startsWith("ko"))		return CpTextKorea.getString( textID);
		else										return CpTextEnglish.getString( textID);
	}
}
