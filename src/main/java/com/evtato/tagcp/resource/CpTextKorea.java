package com.evtato.tagcp.resource;

/**
 * Korean texts for the CpTextManager TEXT_ ids; an unknown id gets "".
 */
public class CpTextKorea
{
	public	static	String	getString(int textID)
	{
		switch(textID)
		{
		case CpTextManager.TEXT_OK:				return "확인";
		case CpTextManager.TEXT_CANCEL:			return "취소";
		case CpTextManager.TEXT_TODAY_NOT_SHOW:	return "오늘 하루 보지 않기";
		case CpTextManager.TEXT_EXIT_GAME:		return "게임을 종료하시겠습니까?";
		case CpTextManager.TEXT_LOADING:		return "불러오는 중...";
		default:								return "";
		}
	}
}
