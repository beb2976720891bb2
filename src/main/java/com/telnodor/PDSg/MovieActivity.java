/*
 * Full-screen landscape activity that plays the movie named by the "data_movie" extra, with
 * optional SRT subtitles named by "data_subtitle". onCreate parses the subtitles into SubtitleData
 * cues, first copying the .srt from assets to AppActivity's ExtraPath if it is not there yet.
 * surfaceCreated opens the .mp4 from ExtraPath or else from assets, and starts a thread that pings
 * SubtitleHandler every 300 ms so the main thread shows the cue matching the playback position.
 * The movie ends on completion, on the skip button or on a load error, and onDestroy reports the
 * close to native code.
 */
package com.telnodor.PDSg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class MovieActivity extends Activity implements SurfaceHolder.Callback {

	protected static final String ASSET_DIR = "Assets";
	protected static final String MOVIE_TAG = "MovieActivity";
	protected static final String MOVIE_EXT = ".mp4";
	protected static final String SUBTITLE_EXT = ".srt";
	private SurfaceView MovieView;
	private MediaPlayer MoviePlayer;
	/**
	 * Playback position in ms, saved in onPause and sought to before each restart.
	 */
	private int MoviePosition;
	private File SubtitleFile;
	private ArrayList<SubtitleData> SubtitleList;
	private TextView SubtitleView;
	private TextView CloseView = null;	
	/**
	 * Pixel y of the video's bottom edge, set in onPrepared; 500 is used until then.
	 */
	private float SubtitleViewY = 500.0f;
	private String MovieName = null;
	private String SubtitleName = null;
	/**
	 * Polling thread that drives SubtitleHandler; it exists only when subtitles were parsed.
	 */
	private Thread SubtitleThread = null;

	/**
	 * Can be called repeatedly: nulling the player makes later calls, and the subtitle handler,
	 * skip it.
	 */
	protected void FreeMovie() {
		if (MoviePlayer != null){
			if (MoviePlayer.isPlaying()){
				MoviePlayer.stop();
			}
			MoviePlayer.release();
			MoviePlayer = null;
		}
	}
	
	/**
	 * Converts an SRT timestamp "HH:MM:SS,mmm" to milliseconds, e.g. "00:01:02,500" gives 60000 +
	 * 2000 + 500 = 62500. Malformed text throws, which the caller's try catches.
	 */
	protected long CalcTime(String InTime) {
		String[] SubStr = InTime.split(":");
		long Hours = Long.parseLong(SubStr[0]);
		long Minutes = Long.parseLong(SubStr[1]);
				
		String[] SubStr2 = SubStr[2].split(",");
		long Seconds = Long.parseLong(SubStr2[0]);
		long Millis = Long.parseLong(SubStr2[1]);
		
		return (1000 * 60 * 60 * Hours) + (1000 * 60 * Minutes) + (1000 * Seconds) + Millis;
	}


	protected void LoadSubtitle() {
		Logger.Log(MOVIE_TAG, "LoadSubtitle :" + SubtitleName);
		SubtitleView = (TextView)findViewById(R.id.movie_view_subtitle);
		
		try {
			String FilePath = AppActivity.Instance().ExtraPath + "/" + SubtitleName + SUBTITLE_EXT;
	        File ExistFile = new File(FilePath);
	        // An existing copy is reused, so the asset is copied only on the first run.
	        if (ExistFile != null && ExistFile.exists()) {
			} else {
				// copy the subtitle out of the assets
				String FileAssetPath = ASSET_DIR + "/" + SubtitleName + SUBTITLE_EXT;
				InputStream IS = getAssets().open(FileAssetPath);
				int FileSize = IS.available();
				byte[] NewBuffer = new byte[FileSize];
				IS.read(NewBuffer);
				
				File OutFile = new File(FilePath);				
				FileOutputStream FOS = new FileOutputStream(OutFile);
				FOS.write(NewBuffer);
				IS.close();				
				FOS.close();
			}
			SubtitleFile = new File(FilePath);
		}
		catch(Exception e) {
			Logger.Log(MOVIE_TAG, "LoadSubtitle LoadFileError File: " + SubtitleName + " Error:" + e.getMessage());
		}

		// If the file can't be read, SubtitleList stays null, so surfaceCreated starts no subtitle
		// thread.
		if (SubtitleFile!=null && SubtitleFile.isFile() && SubtitleFile.canRead()) {
			boolean bNext = true;
			SubtitleList = new ArrayList<SubtitleData>();
			BufferedReader BR = null;
			try {
				BR = new BufferedReader(new InputStreamReader(new FileInputStream(SubtitleFile), "UTF-8"));
				String Line = null;
				
				// Each cue is taken as exactly three lines after any blank lines: its number, its
				// timing, and one text line.
				while (bNext){
					Line = BR.readLine();
					if (Line == null)
						break;
					if (Line.equals("\r\n") || Line.equals("\r") || Line.equals("\n") || Line.length() <= 0) {
						// blank line, skip it
					} else {
						// subtitle num which can be ignored
						Line = BR.readLine();
						if (Line == null)
							break;

						long StartTime = 0;
						long EndTime = 0;
						// subtitle timing being read here
						if (Line.contains(" --> ")) {
							String[] StrArray = Line.split(" --> ");
							StartTime = CalcTime(StrArray[0]);
							EndTime = CalcTime(StrArray[1]);
						}
						
						// Subtitle Text
						Line = BR.readLine();
						if (Line == null)
							break;

						Logger.Log(MOVIE_TAG, "LoadSubtitle Load:" + Line + " StartTime:" + StartTime + " EndTime:" + EndTime);
						SubtitleList.add(new SubtitleData(StartTime, EndTime, Line));
					}
				}
			}
			catch(Exception e ) {
				Logger.Log(MOVIE_TAG, "LoadSubtitle LoadStream File: " + SubtitleName + " Error:" + e.getMessage());
			}
			finally {
				try { if (BR != null) BR.close(); } catch(Exception e) { }
			}
		}
		// The view is cleared even when no subtitles loaded.
		SubtitleView.setText("");
	}
	
	/**
	 * Linear scan for the first cue with start <= time < end, or -1 when none matches. Since the
	 * end is excluded, a cue from 1000 to 3000 covers 2999 but not 3000. It needs SubtitleList to
	 * be non-null, which holds because only the handler calls it, and the handler is pinged only
	 * after a list was parsed.
	 */
	public int GetSyncSubtitleIndex(long InPlayTime) {
		int ReturnIndex = -1;
		for (int i=0;i<SubtitleList.size();++i) {
			if (InPlayTime >= SubtitleList.get(i).GetStartTime() && InPlayTime < SubtitleList.get(i).GetEndTime()) {
				ReturnIndex = i;
				break;
			}
		}
		return ReturnIndex;
	}	
	
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.Log(MOVIE_TAG, "onCreate");
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		setContentView(R.layout.movie_view);

		this.MovieView = (SurfaceView)findViewById(R.id.movie_view_surface);
		this.MovieView.setOnTouchListener(new View.OnTouchListener() {
	        @SuppressLint("ClickableViewAccessibility")
			@Override
	        public boolean onTouch(View view, MotionEvent event) {
	    		Logger.Log(MOVIE_TAG, "onTouch");
	    		int TAction = event.getAction();
	    		// Masking strips the pointer index, so lifting any finger, not just the last,
	    		// counts as a release.
	    		int TActionCode = TAction & MotionEvent.ACTION_MASK;
	    		if (TActionCode == MotionEvent.ACTION_POINTER_UP)
	    			TActionCode = MotionEvent.ACTION_UP;

	    		// toggle the skip button on each touch release
	    		if (CloseView != null && TActionCode == MotionEvent.ACTION_UP) {
	    			if (CloseView.isActivated() == false) {
	    				CloseView.setText("Skip");
	    				CloseView.setVisibility(View.VISIBLE);
	    				CloseView.setActivated(true);
	    			} else {
	    				CloseView.setVisibility(View.INVISIBLE);
	    				CloseView.setActivated(false);
	    			}
	    		}
	            // Returning true consumes the gesture so its later events, including the release,
	            // keep arriving here.
	            return true;
	        }				
		});
		SurfaceHolder ViewHolder = this.MovieView.getHolder();
		// The surface buffer is fixed at 1280x720 whatever size the view is laid out to.
		ViewHolder.setFixedSize(1280, 720);
		ViewHolder.addCallback(this);
		
		CloseView = (TextView)findViewById(R.id.movie_view_close_btn);
		CloseView.setVisibility(View.INVISIBLE);
		CloseView.setActivated(false);
		CloseView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				FreeMovie();
				finish();				
			}
		});
		
		// The names must be read before LoadSubtitle, which builds its paths from SubtitleName.
		MovieName = getIntent().getStringExtra("data_movie");
		SubtitleName = getIntent().getStringExtra("data_subtitle");
		LoadSubtitle();
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The subtitle polling ends with the surface; surfaceCreated starts it again.
		if (SubtitleThread != null)
			SubtitleThread.interrupt();
	}


	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Logger.Log(MOVIE_TAG, "surfaceCreated");
		
		// Releases the player made for an earlier surface before creating one for this surface.
		FreeMovie();

		try {
			String FilePath = AppActivity.Instance().ExtraPath + "/" + MovieName + MOVIE_EXT;
	        File ExistFile = new File(FilePath);
	        if (ExistFile != null && ExistFile.exists()) {
				MoviePlayer = new MediaPlayer();
				MoviePlayer.setDataSource(FilePath);
			} else {
				String MoviePath = ASSET_DIR + "/" + MovieName + MOVIE_EXT;
				AssetFileDescriptor AFD = getAssets().openFd(MoviePath);
				MoviePlayer = new MediaPlayer();
				MoviePlayer.setDataSource(AFD.getFileDescriptor(), AFD.getStartOffset(), AFD.getLength());
			}
			MoviePlayer.setDisplay(holder);
			MoviePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					Logger.Log(MOVIE_TAG, "onCompletion");
					FreeMovie();
					finish();
				}
			});
			
			MoviePlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
				public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
				}
			});
			MoviePlayer.prepareAsync();
			MoviePlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				public void onPrepared(MediaPlayer mp) {
					Logger.Log(MOVIE_TAG, "onPrepared");
					DisplayMetrics metrics = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(metrics);
					
					// fit the video to the screen width, keeping its aspect ratio
					ViewGroup.LayoutParams LP = MovieView.getLayoutParams();
					LP.width = metrics.widthPixels;
					// Height follows the video's aspect ratio: a 1280x720 video on a
					// 1920-pixel-wide screen gets 1920 * 720 / 1280 = 1080.
					LP.height = (int)(((float)mp.getVideoHeight() / mp.getVideoWidth()) * LP.width);									
					MovieView.setLayoutParams(LP);
										
					// Text is 35 px at a width of 1280 and scales with it, e.g. 52.5 px at 1920.
					float fTextSize = (float)(LP.width) / 1280.0f * 35.0f;
					SubtitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fTextSize);
					// The video is centred vertically, so this is its bottom edge: screen 1200
					// high with video 1080 gives 600 + 540 = 1140.
					SubtitleViewY = metrics.heightPixels / 2 + LP.height / 2;
					
					if (CloseView != null)
						CloseView.setY((metrics.heightPixels / 2) - (LP.height / 2) + 10);
					
					// A player made for a new surface goes on from where onPause left the movie.
					mp.seekTo(MoviePosition);
					mp.start();
				}
			});			

			if (SubtitleList != null) {
				// Every 300 ms this posts a message, so the subtitle view is updated on the main
				// thread by SubtitleHandler, until surfaceDestroyed interrupts it.
				SubtitleThread = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							for (;;) {
								Thread.sleep(300);
								Message Msg = SubtitleHandler.obtainMessage();
								SubtitleHandler.sendMessage(Msg);
							}
						} catch(Exception e) {							
						}
					}
	
					}
				);
				SubtitleThread.start();
			}			
		} catch (Exception e) {
			Logger.Log(MOVIE_TAG, "surfaceCreated MoviePlay error File: " + SubtitleName + " Error:" + e.getMessage());			
			FreeMovie();
			finish();
		}
	}	

	@SuppressLint("HandlerLeak")
	Handler SubtitleHandler = new Handler() {  
        public void handleMessage(Message msg) {
        	
    		if (MoviePlayer != null) {
    			boolean playing = MoviePlayer.isPlaying();
    			try {
    				if (playing) {
    					int Index = GetSyncSubtitleIndex(MoviePlayer.getCurrentPosition());
    					if (Index >= 0)
    						SubtitleView.setText(SubtitleList.get(Index).GetText());
    					else
    						SubtitleView.setText("");
    					// Places the text so its bottom sits one text height above the video's
    					// bottom: with SubtitleViewY 1140 and height 60, y is 1020 and the bottom
    					// is at 1080. Updates run only while playing, so the last text stays
    					// frozen during a pause.
    					SubtitleView.setY(SubtitleViewY - SubtitleView.getHeight() - SubtitleView.getHeight());
    				}
    			}
    			catch (Exception e) {
    			}
    		}    		
        }
    };	
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean Result = true;
		switch(keyCode) {
			// Back is consumed and does nothing, so the movie can be left only by skipping,
			// finishing or an error.
			case KeyEvent.KEYCODE_BACK:
				Result = true;
				break;
			default:
				Result = super.onKeyDown(keyCode, event);
				break;
				
		}
		return Result;
	}

	
	@Override
	public void onPause() {
		Logger.Log(MOVIE_TAG, "onPause");
		super.onPause();
		// Only a playing player saves its position; a paused or missing one keeps the previous
		// value.
		if (MoviePlayer != null && MoviePlayer.isPlaying()) {
			MoviePlayer.pause();
			// The position is restored in onResume, or in onPrepared for a new surface, by
			// seeking back before restarting.
			MoviePosition = MoviePlayer.getCurrentPosition();
		}
	}
	
	@Override
	public void onResume() {
		Logger.Log(MOVIE_TAG, "onResume");
		super.onResume();
		if (MoviePlayer != null) {
			// Seeks to the saved position before starting so playback goes on where onPause left
			// it.
			MoviePlayer.seekTo(MoviePosition);
			MoviePlayer.start();
		}
	}

	@Override
	public void onDestroy() {
		Logger.Log(MOVIE_TAG, "onDestroy");
		super.onDestroy();		
		FreeMovie();
		this.finish();
		// Native code is told the movie closed, however the activity ended.
		AppActivity.Instance().CallNative_AppEvent(C.APP_EVENT_MOVIE, C.APP_EVENT_CLOSED, "");
	}

	
    /**
     * One subtitle cue, with times in ms from the start of the movie.
     */
    class SubtitleData {
    	long StartTime;
    	long EndTime;
    	String Text;
    	
    	SubtitleData(long InStartTime, long InEndTime, String InText) {
    		StartTime = InStartTime;
    		EndTime = InEndTime;
    		Text = InText;
    	}
    	
    	public long GetStartTime() { return StartTime; }
    	public long GetEndTime() { return EndTime; }
    	public String GetText() { return Text; }
    }	
}
