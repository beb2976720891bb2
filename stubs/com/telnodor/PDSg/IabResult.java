/*
 * Stand-in for the store's billing result: the store's response code and a message about it.
 */
package com.telnodor.PDSg;

public class IabResult
{
	int Response;
	String Message;

	public IabResult(int InResponse, String InMessage)
	{
		Response = InResponse;
		Message = InMessage;
	}

	public boolean isSuccess()
	{
		return Response == IabHelper.RESPONSE_OK;
	}

	public boolean isFailure()
	{
		return !isSuccess();
	}

	public String toString()
	{
		return "IabResult: " + Message + " (response " + Response + ")";
	}
}
