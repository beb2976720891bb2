package com.evtato.tagcp.resource;

/**
 * English texts for the CpTextManager TEXT_ ids; an unknown id gets "".
 */
public class CpTextEnglish
{
	public	static	String	getString(int textID)
	{
		switch(textID)
		{
		case CpTextManager.TEXT_OK:				return "OK";
		case CpTextManager.TEXT_CANCEL:			return "Cancel";
		case CpTextManager.TEXT_TODAY_NOT_SHOW:	return "Don't show again today";
		case CpTextManager.TEXT_EXIT_GAME:		return "Do you want to exit the game?";
		case CpTextManager.TEXT_LOADING:		return "Loading...";
		default:								return "";
		}
	}
}
