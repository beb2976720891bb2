/*
 * Producers append FacebookUser records to AsyncTasks while holding this thread's monitor. run
 * moves the whole pending list into a local one under the same lock, so records queued during a
 * pass wait for the next pass. Each record with an image name is either served from an existing
 * cached PNG or downloaded to a temporary file that is then renamed onto the PNG. The loop stops
 * only after a release has been requested and a check finds the queue empty, so tasks queued
 * before the release are still processed.
 */
package com.telnodor.PDSg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Worker that downloads profile images into AppActivity's cache as PNG and reports each available
 * image with user event FB.PROFILE_IMAGE. After a release request it ends once the queue is empty,
 * then sends event FB.PROFILE_IMAGE.
 */
class 
FacebookThread
extends Thread
{
	public ArrayList<FacebookUser> AsyncTasks      = new ArrayList<FacebookUser>();
	/**
	 * Cleared only by run itself, once release has been requested and the queue is empty.
	 */
	public boolean				   bAsyncRunning   = true;
	public boolean				   bAsyncRelease   = false;

	////////////////////////////////////////////////////////////////////////
	// 생성자
	public FacebookThread() 
	{ 
		super(); 
        setName("FacebookThread");
	}

	public
	void
	AddAsyncTask(FacebookUser InUser)
	{
		Logger.Log("AddAsyncTasks: "+InUser.UserID+" Nick: "+InUser.UserName+" Url: "+InUser.ImageUrl);

		synchronized (this)
		{
			AsyncTasks.add(InUser);
		}
	
	}

	public
	void
	AddAsyncTasks(ArrayList<FacebookUser> InUsers)
	{
		Logger.Log("AddAsyncTasks");
		synchronized (this)
		{
			AsyncTasks.addAll(InUsers);
		}
	}

	public
	void
	ReleaseAsyncTasks()
	{
		synchronized (this)
        {
        	bAsyncRelease = true;
		}
	}

	@Override
	public 
	void 
	run() 
	{
		Logger.Log("FacebookThread <BEGIN>");

        ArrayList<FacebookUser> Tasks = new ArrayList<FacebookUser>();

        while(bAsyncRunning)
        {
            // Async Task Processor
            synchronized (this)
            {
                // Records queued while the previous batch was downloading are taken here in one
                // step, so producers can keep adding to AsyncTasks during downloads.
                Tasks.addAll(AsyncTasks);
                AsyncTasks.clear();
            }

            if(Tasks.size()>0)
            {
                int	TaskCount = Tasks.size();
                for(int i=0;i<TaskCount;i++)
                {
                    FacebookUser TargetUser = Tasks.get(i);
					if(TargetUser!=null && TargetUser.ImagePath!=null && TextUtils.isEmpty(TargetUser.ImagePath)==false)
					{
						try 
						{
							// Example: ImagePath fpi_abc_123 gives <CachePath>/fpi_abc_123.png,
							// which is downloaded first to fpi_abc_123.png_new.
							String 		FullFilePath   = AppActivity.Instance().CachePath + File.separator + TargetUser.ImagePath + ".png";
							String DownFilePath = FullFilePath + "_new";
							File CheckF = new File(FullFilePath);

							// An existing cached PNG is reused without any network request and is
							// still reported below.
							if(CheckF.exists())
							{
								// 기존에 있는 이미지를 불러와서 콜백 함수를 호출하는 것이다
								TargetUser.bDownloadedImage = true;
							}
							else
							{
								TargetUser.bDownloadedImage = false;
								Logger.Log("#### FacebookThread... File: "+DownFilePath);
								URL U = new URL(TargetUser.ImageUrl);
								URLConnection UC = U.openConnection();

								InputStream IS = UC.getInputStream();
								Bitmap b = BitmapFactory.decodeStream(new FlushedInputStream(IS));
								IS.close();
								// The file is opened only once the download has ended, so a failed
								// download leaves neither an open stream nor a partial file.
								FileOutputStream FOS = new FileOutputStream(DownFilePath);// throws IOException

								if (b != null)
								{
									// The decoded bitmap is re-encoded as PNG at quality 100,
									// whatever format the server sent.
									boolean 	bCompress = b.compress(Bitmap.CompressFormat.PNG, 100, FOS);
									FOS.flush();
									FOS.close();
					
									if(!bCompress)
									{
										File F = new File(DownFilePath);
										F.delete();
									}
									else
									{
										File F = new File(DownFilePath);

										File OriginFile = new File( FullFilePath );
					
										Logger.Log("FacebookThread Change to OriginFile : "+OriginFile);
										// After a successful rename the temporary path no longer
										// exists, so the delete that follows removes a file only
										// when the rename failed.
										F.renameTo(OriginFile);
										F.delete();
										TargetUser.bDownloadedImage = true;
									}
								}
								else
								{
									Logger.Log("#### FacebookThread... File is empty");
									FOS.close();
					
									File F = new File(DownFilePath);
									F.delete();
								}
								
								Logger.Log(" FacebookThread Downloaded : "+FullFilePath);
							}
							
							if(TargetUser.bDownloadedImage==true)
							{
								AppActivity.Instance().CallNative_FacebookUserEvent(TargetUser, FB.PROFILE_IMAGE);
							}
						} 
						catch (Exception e) 
						{
							e.printStackTrace();
						}
					}

					// Short pause between tasks
					try
					{
						Thread.sleep(80);
					}
					catch (Exception e) 
					{
					}
                }
                Tasks.clear();
            }

            // Pending
			try
			{
				// Each pass, and each item within it, waits 80 ms, so an idle worker checks its
				// queue at that interval.
				Thread.sleep(80);
			}
			catch (Exception e) 
			{
			}

            // Async Pending Releaser
            synchronized (this)
            {
				// Exit needs both an empty queue and a raised release flag; a release requested
				// while tasks remain lets another pass process them first.
				if(AsyncTasks.size()==0)
				{
					if(bAsyncRelease==true)
						bAsyncRunning = false;
                }
            }
        }
        
        // Sent once per worker when it exits after a release, whether or not any image was
        // downloaded.
        AppActivity.Instance().CallNative_FacebookEvent(FB.PROFILE_IMAGE, FB.SUCCESS, 0,  "");
        bAsyncRelease = false;
		 
		Logger.Log("FacebookThread <END>");
	}
};
