/*
 * Connects the app to the Facebook SDK session: it logs in and out, loads the owner's profile and
 * the friends who have the app installed, posts to the feed and shows a requests dialog. Each
 * outcome goes to native code through AppActivity as an event, a success or failure flag, a code
 * and a string. Setup must run first, because it stores the context and handler and makes sure
 * there is an active session for the other methods to read. Login and Logout set SessionRequesting
 * and leave the result to SessionStatusCallback, which the SDK calls on state changes. Profile
 * loads fill FacebookUser records and hand them to a FacebookThread worker that fetches their
 * images; this class starts that worker on demand and asks it to stop after a friends load.
 */
package com.telnodor.PDSg;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.LoggingBehavior;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.widget.WebDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public 
class FacebookManager
{

	////////////////////////////////////////////////////////////////////////////
	// Variables and Classes
	
	private enum 
	ESessionRequesting
	{
		NONE,
		LOGIN,
        LOGOUT
	}

	//
	// Context and Handler
	public  Context 			MainContext 		= null;
	public  Handler				MainHandler			= null;

	//
	// Facebook
	public String 				AccessToken			= "";
	/**
	 * Null until the first LoadFriends call creates it; each load clears it and refills it with
	 * installed friends only.
	 */
	public ArrayList<FacebookUser>
			 					Friends	 			= null;
	/**
	 * Single owner record, overwritten in place by every successful LoadUser and handed to the
	 * worker by reference.
	 */
	public FacebookUser 		User 	 			= new FacebookUser();
	public FacebookThread		AsyncThread			= null;
	/**
	 * Set by Login, and by Logout just before closing; the status callback reads it only to choose
	 * which failure event to send when the SDK reports a cancel or authorization exception.
	 */
	private ESessionRequesting 	SessionRequesting	= ESessionRequesting.NONE;
	/**
	 * Login checks the session's granted permissions against this list to choose between
	 * openForRead and an openForPublish request for all four.
	 */
	private static final List<String> PERMISSIONS 	= Arrays.asList( "email", "public_profile", "user_friends", "publish_actions" );



	

	////////////////////////////////////////////////////////////////////////////
	// Functions

	public
	void
	AddAsyncTask(FacebookUser InUser)
	{
		// Creates and starts the worker when none is running; later calls queue onto it while it runs.
		if(AsyncThread==null || !AsyncThread.isAlive())
		{
			// A Thread that has finished cannot be started again, so a new worker object replaces
			// it.
			AsyncThread = new FacebookThread();
			AsyncThread.start();
		}
		AsyncThread.AddAsyncTask(InUser);
	}

	public
	void
	AddAsyncTasks(ArrayList<FacebookUser> InUsers)
	{
		if(AsyncThread==null || !AsyncThread.isAlive())
		{
			AsyncThread = new FacebookThread();
			AsyncThread.start();
		}
		AsyncThread.AddAsyncTasks(InUsers);
	}

	public
	void
	ReleaseAsyncTasks()
	{
		// Only raises the worker's release flag; the worker keeps downloading what is queued and
		// exits after a pass that finds the queue empty. Without a worker this does nothing.
		if(AsyncThread!=null)
			AsyncThread.ReleaseAsyncTasks();
	}
	
	public void 
	onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Only results carrying the request code that Login sets on its publish request are
		// forwarded to the active session; other codes are ignored here.
		if(requestCode==64206)
		{
			Session.getActiveSession().onActivityResult(AppActivity.Instance(), requestCode, resultCode, data);
		}
    }

	//
	// Setup and Clean
    public
    boolean
    Setup(Context InContext, Handler InHandler)
    {
        MainContext = InContext;
        MainHandler = InHandler;

		// Extra SDK logging, including access tokens and raw responses, is turned on only when
		// C.BUILD_TARGET equals C.BUILD.DEBUG.
		if (C.BUILD_TARGET == C.BUILD.DEBUG)
		{
			Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
			Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_RAW_RESPONSES);
			Settings.addLoggingBehavior(LoggingBehavior.DEVELOPER_ERRORS);
		}

		// Session
		Session 	session = Session.getActiveSession();
		// An existing active session is kept, so calling Setup again does not replace a session
		// that is already open or opening.
		if(session==null)
		{
			session = new Session(InContext);
			Logger.Log("onCreate - Create Session");
			Session.setActiveSession(session);
		}

		// Returns false on every path, so the result carries no information.
		return false;
    }
    
	public
	void
	Clean()
	{

	}

	//
	// Get Facebook Data
	public
	String
	GetAccessToken()
	{
		Session session = Session.getActiveSession();
		if (session != null) 
		{
			// Refreshes the cached token from the session; with no active session the last cached
			// value is returned, which is empty at first or after ClearSession.
			AccessToken = session.getAccessToken();
		}
		return AccessToken;
	}

	public
	void
	ClearSession()
	{
		// Only empties the cached token; the SDK session is untouched, and the next GetAccessToken
		// with an active session overwrites this value.
		AccessToken = "";
	}

	public
	void
	ClearFriends()
	{
		Friends.clear();
	}

	private 
	boolean 
	IsSubsetOf(Collection<String> subset, Collection<String> superset) 
	{
		// Returns true when every element of subset is in superset, so an empty subset always
		// gives true. Example: granted [email, public_profile] checked against PERMISSIONS stops
		// at user_friends and returns false.
		for (String string : subset) 
		{
		    if (!superset.contains(string)) 
			{
		        return false;
		    }
		}
		return true;
	}

	public
	boolean
	IsSignedIn()
	{
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened()) 
			return true;
		return false;
	}

	public
	void
	Login()
	{
		Logger.Log("FacebookLogin");

		// Set before anything is opened, so an exception the callback gets during this attempt is
		// reported as a LOGIN failure.
		SessionRequesting = ESessionRequesting.LOGIN;

		final Session session = Session.getActiveSession();
		// Opened or closed sessions go through openActiveSession, which creates a new active
		// session; only a session in neither state is opened in place below, through a runnable
		// posted to MainHandler.
		if (session.isOpened() || session.isClosed()) 
		{
			Logger.Log("Login - Open New Session");
			Session.openActiveSession(AppActivity.Instance(), true, SessionStatusCallback);
		} 
		else 
		{
			Logger.Log("Login - Open Session");
			List<String> permissions = session.getPermissions();
			// If every entry of PERMISSIONS is already granted, the session opens for read;
			// otherwise the publish request below asks for all four, with SSO suppressed and
			// request code 64206, whose result onActivityResult passes back to the session.
			if (IsSubsetOf(PERMISSIONS, permissions)) 
			{
				MainHandler.post(new Runnable() 
				{
				    @Override
				    public void run() 
					{
						session.openForRead(new Session.OpenRequest(AppActivity.Instance())
				                .setCallback(SessionStatusCallback));
				    }
				});
		    } 
			else 
			{
				MainHandler.post(new Runnable() 
				{
				    @Override
				    public void run() 
					{
						// Permission request
						Session.OpenRequest openRequest = new Session.OpenRequest(AppActivity.Instance())
								.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO)
								.setRequestCode(64206)
                                .setPermissions( PERMISSIONS )
				                .setCallback(SessionStatusCallback);

						session.openForPublish(openRequest);
				    }
				});
		    }
		}
	}
	
	public
	void
	Logout()
	{
		Logger.Log("Logout");

		Session session = Session.getActiveSession();
		// An already closed session is skipped, so SessionRequesting stays unchanged and no event
		// is sent; otherwise closing triggers the status callback, which reports LOGOUT success.
		if (!session.isClosed()) 
		{
			SessionRequesting = ESessionRequesting.LOGOUT;

			session.closeAndClearTokenInformation();
		}
	}
	

	private 
	Session.StatusCallback 
	SessionStatusCallback = new Session.StatusCallback() 
	{
	    @Override
	    public 
		void 
		call(Session session, SessionState state, Exception exception) 
		{
			Logger.Log("SessionStatusCallback - state:" + state.toString());
		    // The branches are checked in order: a cancel or authorization exception first, then
		    // opened, then closed. Example: the user cancels the login dialog while
		    // SessionRequesting is LOGIN, so this branch sends LOGIN FAILURE. If SessionRequesting
		    // is NONE, such an exception sends nothing.
		    if (exception instanceof FacebookOperationCanceledException ||
		        exception instanceof FacebookAuthorizationException) 
			{
				Logger.Log("SessionStatusCallback - Session Error:" + exception.getMessage());

				if(SessionRequesting == ESessionRequesting.LOGIN)
					AppActivity.Instance().CallNative_FacebookEvent(FB.LOGIN, FB.FAILURE, 0,  "");
				else 
				if(SessionRequesting == ESessionRequesting.LOGOUT)
					AppActivity.Instance().CallNative_FacebookEvent(FB.LOGOUT, FB.FAILURE, 0,  "");
		    }
			else if (state.isOpened()) 
			{
				Logger.Log("SessionStatusCallback - Login Completed!!");

				// Log-In completed
				String Token = GetAccessToken();
				// A null token is sent as an empty string, so native code always receives text.
				if(Token==null)
					Token = "";
				
				AppActivity.Instance().CallNative_FacebookEvent(FB.LOGIN, FB.SUCCESS, 0, Token);
		    } 
			else if (state.isClosed() && state != SessionState.CLOSED_LOGIN_FAILED) 
			{
				// CLOSED_LOGIN_FAILED is left out of this branch so that a failed open is reported
				// below as a LOGIN failure rather than as a LOGOUT success.
				Logger.Log("SessionStatusCallback - Logout Completed!!");

				// Log-Out Completed
				AppActivity.Instance().CallNative_FacebookEvent(FB.LOGOUT, FB.SUCCESS, 0, "");
			}
			else
			{
				Logger.Log("SessionStatusCallback - Other result!!");
				// A failed login is reported as one; any other state is only logged.
				if(state==SessionState.CLOSED_LOGIN_FAILED)
				{
					Logger.Log("SessionStatusCallback - CLOSED_LOGIN_FAILED");
					AppActivity.Instance().CallNative_FacebookEvent(FB.LOGIN, FB.FAILURE, 0,  "");
				}
			}

			Logger.Log("SessionStatusCallback - End");
	    }
	};

	public
	void
	LoadUser()
	{
		Logger.Log("LoadUser");
		
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened())
		{
			Bundle params = new Bundle();
			// Only id, name and picture are requested; picture arrives as an object whose data
			// member holds the url read below.
			params.putString("fields", "id,name,picture");
	
			Request request = new Request(session, "me", params, HttpMethod.GET, new Request.Callback()
				{
					@Override
					public void onCompleted(Response response)
					{
						FacebookRequestError error = response.getError();
						if (error != null) 
						{
							AppActivity.Instance().CallNative_FacebookEvent(FB.LOAD_USER, FB.FAILURE, 0,  "");
						}
						else
						{
							// The response is used only if the session it was made with is still
							// the active one; otherwise LOAD_USER fails with code 200. A JSON
							// error gives code 100, and an SDK error or no open session gives code
							// 0.
							if (session == Session.getActiveSession()) 
							{
								try
								{
									// 데이터 받아오기
									JSONObject jsonObj = response.getGraphObject().getInnerJSONObject();
									String strUserID  			= jsonObj.getString("id");
									String strUserName  		= jsonObj.getString("name");
	                                // Names longer than FB.NAME_MAX_LEN keep their first
	                                // FB.NAME_RESET_LEN characters, followed by FB.NAME_ELLIPSIS.
	                                if(strUserName.length()>FB.NAME_MAX_LEN)
	                                {
										// 기존 방식 대로라면 8자까지라서 여기서 자른다.
	                                    strUserName = strUserName.substring(0, FB.NAME_RESET_LEN);
										strUserName = strUserName + FB.NAME_ELLIPSIS;
	                                }
				
									// 
									JSONObject jsonPic        = jsonObj.getJSONObject("picture");
									JSONObject jsonPicUrl     = jsonPic.getJSONObject("data");

									// Image Url
									String strImgUrl = "";
									if(jsonPicUrl!=null)
										strImgUrl      = jsonPicUrl.getString("url");

									// UserType -1 marks the owner record, while friends get 0; the
									// download flag starts false, and the worker sets it.
									User.UserType				= -1;
									User.UserID					= strUserID;
									User.UserName				= strUserName;
									User.ImageUrl				= strImgUrl;
									User.bDownloadedImage 		= false;

									if(User.ImageUrl!=null && TextUtils.isEmpty(User.ImageUrl)==false)
									{
										// The cache name is the URL's last path segment up to its
										// first dot, with fpi_ in front. Example: a URL ending
										// /abc_123.jpg?oh=x gives the segment abc_123.jpg?oh=x,
										// then abc_123, then fpi_abc_123.
										String 		SlashSplits[] 	= User.ImageUrl.split( File.separator );
										String 		DotSplits[] 	= SlashSplits[SlashSplits.length-1].split("\\.");
										User.ImagePath				= "fpi_" + DotSplits[0];
									}
									else
									{
										User.ImageUrl				= "";
										User.ImagePath				= "";
									}

									// Done
									AppActivity.Instance().CallNative_FacebookUserEvent(User, FB.USER_OWNER);
				
									// Done
									AppActivity.Instance().CallNative_FacebookEvent(FB.LOAD_USER, FB.SUCCESS, 0, strUserID);

									// Image
				 					if(User.ImagePath!=null && TextUtils.isEmpty(User.ImagePath)==false)
				 					{
			    						// LoadUser does not call ReleaseAsyncTasks, so the worker
			    						// stays alive after this download until a later release
			    						// request, such as the one LoadFriends makes when it
			    						// completes.
			    						Logger.Log("AddAsyncTask");
										AddAsyncTask(User);
			    					} 
									
								} 
								catch (JSONException e) 
								{
									e.printStackTrace();
									
									AppActivity.Instance().CallNative_FacebookEvent(FB.LOAD_USER, FB.FAILURE, 100, "");
								}
							}
							else
								AppActivity.Instance().CallNative_FacebookEvent(FB.LOAD_USER, FB.FAILURE, 200, "");
						}
					}
				});
			// If executeAsync itself throws, the exception is printed and no LOAD_USER event is
			// sent for this call.
			try 
			{
				request.executeAsync();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		else
		{
			AppActivity.Instance().CallNative_FacebookEvent(FB.LOAD_USER, FB.FAILURE,   0,  "");
		}
	}

	/**
     *  @brief      Load Friends
     */
	public
	void
	LoadFriends()
	{
		Logger.Log("LoadFriens");

		// The list is emptied before the request is sent, so a failed load leaves no friends from
		// an earlier load.
		if(Friends==null)
			Friends  = new ArrayList<FacebookUser>();
		else
			Friends.clear();

		Session session = Session.getActiveSession();
		if (session != null && session.isOpened())
		{
			Bundle params = new Bundle();
			params.putString("fields", "id,name,installed,picture");

			Request request = new Request(session, "me/friends", params, HttpMethod.GET, new Request.Callback()
				{
					@Override
					public void onCompleted(Response response)
					{
						FacebookRequestError error = response.getError();
						if(error != null) 
						{
							AppActivity.Instance().CallNative_FacebookEvent(FB.LOAD_FRIENDS, FB.FAILURE, 0, "");
							// Every failure path also releases the worker, so one left running by
							// an earlier LoadUser can end; with no worker this does nothing.
							ReleaseAsyncTasks();
						}
						else
						{
						    if (session == Session.getActiveSession()) 
							{
								try
								{
									// 데이터 받아오기
									JSONObject jsonObj = response.getGraphObject().getInnerJSONObject();
									JSONArray  jsonDatas = jsonObj.getJSONArray("data");
									
									for(int i=0; i<jsonDatas.length(); i++)
									{
										JSONObject jsonFriend = jsonDatas.getJSONObject(i);
										String strUserID  	= jsonFriend.getString("id");
										String strUserName  = jsonFriend.getString("name");

										// optBoolean gives false when installed is missing, so
										// such friends are skipped below.
										boolean bInstalled 	 = jsonFriend.optBoolean("installed");

										JSONObject jsonPic  		= jsonFriend.getJSONObject("picture").getJSONObject("data");
										// Image
										String strImgUrl = "";
										if (jsonPic!=null)
						               	{
											strImgUrl 			= jsonPic.getString("url");
				                    	}

										if(bInstalled)
										{
											FacebookUser NewFriend 		= new FacebookUser();
											NewFriend.UserType			= 0;// Friends
											NewFriend.UserID			= strUserID;
											NewFriend.UserName			= strUserName;
											NewFriend.ImageUrl			= strImgUrl;
											NewFriend.bDownloadedImage 	= false;

											if(NewFriend.ImageUrl!=null && TextUtils.isEmpty(NewFriend.ImageUrl)==false)
											{
												String 		SlashSplits[] 	= NewFriend.ImageUrl.split( File.separator );
												String 		DotSplits[] 	= SlashSplits[SlashSplits.length-1].split("\\.");
												NewFriend.ImagePath			= "fpi_" + DotSplits[0];
											}
											else
											{
												NewFriend.ImageUrl			= "";
												NewFriend.ImagePath			= "";
											}

	                    					Friends.add(NewFriend);
										}
									}
									
				 					// Each kept friend is reported with FB.USER_FRIEND before the
				 					// single LOAD_FRIENDS success event, and only after that are
				 					// their images queued. Native code therefore has each friend's
				 					// record before any FB.PROFILE_IMAGE event for that friend.
				 					for(int i=0, n=Friends.size(); i<n; i++)
				 					{
				 						FacebookUser TargetUser = Friends.get(i);
										if(TargetUser!=null)
										{
											AppActivity.Instance().CallNative_FacebookUserEvent(TargetUser, FB.USER_FRIEND); 
										}
				 					}

				 					AppActivity.Instance().CallNative_FacebookEvent(FB.LOAD_FRIENDS, FB.SUCCESS, 0, "");

				 					//
				 					AddAsyncTasks(Friends);

									// Let the download thread end once its queue is empty
									ReleaseAsyncTasks();
									
								}
								catch (JSONException e) 
								{
									e.printStackTrace();
									
									AppActivity.Instance().CallNative_FacebookEvent(FB.LOAD_FRIENDS, FB.FAILURE, 100, "");
									ReleaseAsyncTasks();
								}
							}
							else
							{
								AppActivity.Instance().CallNative_FacebookEvent(FB.LOAD_FRIENDS, FB.FAILURE, 200, "");
								ReleaseAsyncTasks();
							}
						}
					}
				});
			try 
			{
				request.executeAsync();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		else
		{
			AppActivity.Instance().CallNative_FacebookEvent(FB.LOAD_FRIENDS, FB.FAILURE, 0, "");
			// With no open session, LOAD_FRIENDS fails with code 0 and the worker is released, as
			// on the other failure paths.
			ReleaseAsyncTasks();
		}
	}

	//
	// Post Message
	
	public
	void
	SendMessage(final String InMessage)
	{
		// The requests dialog is built and shown inside a runnable posted to MainHandler; the
		// title comes from the app_name string resource, and the message is passed on unchanged.
		MainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// Invite
		    	Bundle params = new Bundle();
		        params.putString("title", MainContext.getResources().getString(R.string.app_name));
		        params.putString("message", InMessage);
		        
		        WebDialog dialog = ( new WebDialog.RequestsDialogBuilder(AppActivity.Instance(), Session.getActiveSession(), params) )
		        .setOnCompleteListener(new WebDialog.OnCompleteListener() 
		        {
		            @Override
		            public void onComplete(Bundle values, FacebookException error) 
		            {
		                if (error != null) 
						{
							Logger.Log("Facebook SendMessage Failed");
							AppActivity.Instance().CallNative_FacebookEvent(FB.SEND_MESSAGE, FB.FAILURE, 0, "");
		                }
						else 
						{
							Logger.Log("Facebook SendMessage Success");
							AppActivity.Instance().CallNative_FacebookEvent(FB.SEND_MESSAGE, FB.SUCCESS, 0, "");
		                }
					}
		        }).build();

		        dialog.show();
			}
		});
    }

	//
	// Do Post
	public
	void
	Posting(String InTitle, String InMsg, String InDesc, String InMarketUrl, String InIconUrl)
	{
		Session session = Session.getActiveSession();
		if(session != null && session.isOpened())
		{
			// Builds the actions value by placing the market URL between quotes in fixed text; for
			// example, a URL u gives {name:'action', link:'u'}.
			final String strActions = "{name:'action', link:'" + InMarketUrl + "'}";
										
			Bundle params = new Bundle();
			params.putString("message", InMsg);
			params.putString("caption", 		InTitle);
			params.putString("description", 	InDesc);
			params.putString("name", 			InTitle);
			params.putString("link", 			InMarketUrl);
			params.putString("picture", 		InIconUrl);
			params.putString("actions", 		strActions);
										
			Logger.Log("Facebook Posting " + params.toString());
			// POSTs to me/feed; any error in the response reports POSTING failure with code 0 and
			// empty text.
			Request request = new Request(session, "me/feed", params, HttpMethod.POST, new Request.Callback()
				{
					@Override
					public void onCompleted(Response response)
					{
						FacebookRequestError error = response.getError();
						if (error != null) 
						{
							Logger.Log("Facebook Posting Failed");
							AppActivity.Instance().CallNative_FacebookEvent(FB.POSTING, FB.FAILURE, 0, "");
						}
						else
						{
							Logger.Log("Facebook Posting Success!!");
							AppActivity.Instance().CallNative_FacebookEvent(FB.POSTING, FB.SUCCESS, 0, "");
						}
					}
				});
			try 
			{
				request.executeAsync();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		else
		{
			// Without an open session no request is made, and POSTING fails at once.
			Logger.Log("Facebook Posting Failed");
			AppActivity.Instance().CallNative_FacebookEvent(FB.POSTING, FB.FAILURE,  0,  "");
		}
	}
}
