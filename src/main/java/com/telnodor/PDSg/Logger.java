/*
 * Static logging helpers that write to Logcat and, when file logging is on, also to a text file on
 * external storage. Log and Err write only when bAllowLogging is set and C.BUILD_TARGET is DEBUG.
 * ReportException checks only bAllowExceptionLogging, so it ignores the build target. The file
 * writer is opened on first use and stays open until Close.
 */
package com.telnodor.PDSg;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

class Logger {

	private final static String TextTag = "Game";
	private static boolean bAllowLogging = true;
	private static boolean bAllowExceptionLogging = true;
	private static boolean bAllowLoggingToFile = false;
	private static BufferedWriter LogWriter = null;

	public static void LogToFile(String InLog) {
		if (bAllowLoggingToFile) {
			try {
				if (LogWriter == null) {
					// FileWriter without append truncates any earlier log the first time the
					// writer is opened in a process.
					String ToWriteLogPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/PaladogSaga/Log.txt";
					LogWriter = new BufferedWriter(new FileWriter(ToWriteLogPath));
				}
				if (LogWriter!=null) {
					// A newline comes before each entry, and flushing every entry keeps the
					// written lines if the process dies.
					LogWriter.newLine();
					LogWriter.write(InLog);
					LogWriter.flush();
				}
			}
			catch(IOException ex){
			}
		}
	}

	public static void Close() {
		try {
			if (LogWriter!=null)
				LogWriter.close();
		}
		catch(IOException ex){
		}
	}
	
	public static void AllowLogging(boolean InEnable) {
		bAllowLogging = InEnable;
		// One switch sets both flags.
		bAllowExceptionLogging = InEnable;
	}
	
	public static void Log(String InLog) {
		if (bAllowLogging && C.BUILD_TARGET == C.BUILD.DEBUG) {
			Log.d(TextTag, "[JAVA] "+InLog);
			LogToFile(InLog);
		}
	}
	
	public static void Log(String InTag, String InLog) {
		if (bAllowLogging && C.BUILD_TARGET == C.BUILD.DEBUG) {
			Log.d(InTag, "[JAVA] "+InLog);
			LogToFile(InLog);
		}
	}

	public static void Err(String InLog){
		if( bAllowLogging && C.BUILD_TARGET == C.BUILD.DEBUG){
			Log.e(TextTag, "[JAVA] "+InLog);
			LogToFile(InLog);
		}
	}
	
	public static void Err(String InTag, String InLog){
		if( bAllowLogging && C.BUILD_TARGET == C.BUILD.DEBUG){
			Log.e(InTag, "[JAVA] "+InLog);
			LogToFile(InLog);
		}
	}


	public static void ReportException(String InException, Exception InActualError) {
		if( bAllowExceptionLogging){
			Log.d(TextTag, "EXCEPTION: "+InException + " : "+ InActualError.getMessage());
		}
	}
}
