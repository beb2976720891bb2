/*
 * Static helpers over two small files in the app's cache directory, one for the cached promotion
 * data and one for the install referrer. Readers decode UTF-8 and join lines without separators,
 * while writers replace the whole file with the string's bytes. A missing file reads as null for
 * the data file and as an empty string for the referrer; the receiver's emptiness check relies on
 * the empty string. The system may clear the cache directory, after which callers get these
 * missing-file results.
 */
package com.evtato.tagcp.common;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONObject;

public class InternalStorage {
	
	public static boolean cacheFileExist(Context context){
		File dir =context.getCacheDir();
		File resultFile =new File(dir.getAbsolutePath(), TAGCP_RESULT_FILE_NAME);

		if(!resultFile.exists()) {
			return false;
		}
		else {
			return true;
		}
	}
	
	/**
	 * Returns null only when the file is missing; a read error returns what was read so far,
	 * possibly an empty string.
	 */
	public static String getCacheFile(Context context){
		File dir =context.getCacheDir();
		File resultFile =new File(dir.getAbsolutePath(), TAGCP_RESULT_FILE_NAME);

		if(!resultFile.exists()) {
			return null;
		}
		else {
			StringBuffer contents_return =new StringBuffer(128);
			FileInputStream stm = null;
			try {
				stm =new FileInputStream(resultFile);
				BufferedReader bufReader =new BufferedReader(new InputStreamReader(stm, "UTF-8"));

				String line =null;
				// readLine drops line terminators, so a multi-line file comes back as one line.
				while( (line =bufReader.readLine()) !=null ) {
					contents_return.append(line);
				}
				bufReader.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// This close covers the case where reading threw before bufReader.close ran.
				if (stm != null) try { stm.close(); } catch (IOException e) { }
			}
			return contents_return.toString();
		}
	}
	
	/**
	 * FileOutputStream truncates or creates the file; write errors reach the caller.
	 */
	public static void setCacheFile(Context context, String str)throws IOException, FileNotFoundException{
		File dir =context.getCacheDir();
		File resultFile =new File(dir.getAbsolutePath(), TAGCP_RESULT_FILE_NAME);

		FileOutputStream outs;
		outs =new FileOutputStream(resultFile.getAbsolutePath() );
		try {
			outs.write(str.getBytes());
		} finally {
			outs.close();
		}
	}
	
	/**
	 * Does nothing when the file is missing. The cached text must be a JSON object; anything else
	 * throws inside and leaves the file as it was.
	 */
	public static void updateCacheFile(Context context, String key, String val) throws IOException, FileNotFoundException {
		if (cacheFileExist(context)) {
			String cacheData = getCacheFile(context);
			LOG.debug("++ _updateCacheFile before::"+cacheData);
			try {
				JSONObject jo =new JSONObject(cacheData);
				String beforeStr = Util.GetObjectJsonType(cacheData, key);
				// When the lookup reports the key absent, a new object is built with the key first
				// and each old entry is copied through getString, which turns non-string values
				// into strings; otherwise only this key's value changes.
				if(beforeStr ==null){
					try {
						JSONObject newjo =new JSONObject();
						newjo.put(key, val);
						for(int i=0;i<jo.length();i++){
							newjo.put(jo.names().getString(i), jo.getString(jo.names().getString(i)));
						}
						setCacheFile(context, newjo.toString());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				else {
					jo.put(key, val);
					setCacheFile(context, jo.toString());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			LOG.debug("++ _updateCacheFile after::"+getCacheFile(context));
		}
	}
	
	/**
	 * Null when the file is missing or the lookup throws.
	 */
	public static String getStrfromCache(Context context, String key){
		String cacheData = null;
		if(cacheFileExist(context)){
			cacheData = getCacheFile(context);
			try {
				return Util.GetObjectJsonType(cacheData, key);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * False both when the file is missing and when deletion fails.
	 */
	public static boolean deleteCacheFile(Context context){
		File dir =context.getCacheDir();
		File resultFile =new File(dir.getAbsolutePath(), TAGCP_RESULT_FILE_NAME);
		boolean bRetVal = false;
		if(!resultFile.exists()) {
			System.out.println("cache file exist!!");
			bRetVal = false;
		}
		else {
			bRetVal = resultFile.delete();
		}
		return bRetVal;
	}
	
	public static void setReferrer(Context context, String str)throws IOException, FileNotFoundException{
		File dir =context.getCacheDir();
		File resultFile =new File(dir.getAbsolutePath(), REFERRER_FILE_NAME);

		FileOutputStream outs;
		outs =new FileOutputStream(resultFile.getAbsolutePath() );
		try {
			outs.write(str.getBytes());
		} finally {
			outs.close();
		}
	}
	
	/**
	 * An empty string, not null, when nothing has been saved.
	 */
	public static String getReferrer(Context context){
		File dir =context.getCacheDir();
		File resultFile =new File(dir.getAbsolutePath(), REFERRER_FILE_NAME);

		if(!resultFile.exists()) {
			return "";
		}
		else {
			StringBuffer contents_return =new StringBuffer(128);
			FileInputStream stm = null;
			try {
				stm =new FileInputStream(resultFile);
				BufferedReader bufReader =new BufferedReader(new InputStreamReader(stm, "UTF-8"));

				String line =null;
				while( (line =bufReader.readLine()) !=null ) {
					contents_return.append(line);
				}
				bufReader.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (stm != null) try { stm.close(); } catch (IOException e) { }
			}
			return contents_return.toString();
		}
	}
	
	/**
	 * After deletion the receiver treats the next referrer broadcast as the first.
	 */
	public static boolean deleteReferrer(Context context){
		File dir =context.getCacheDir();
		File resultFile =new File(dir.getAbsolutePath(), REFERRER_FILE_NAME);
		boolean bRetVal = false;
		if(!resultFile.exists()) {
			System.out.println("cache file exist!!");
			bRetVal = false;
		}
		else {
			bRetVal = resultFile.delete();
		}
		return bRetVal;
	}
	
	/**
	 * Both names resolve inside getCacheDir.
	 */
	private static String TAGCP_RESULT_FILE_NAME = "tagcpresult";
	private static String REFERRER_FILE_NAME     = "tagcpreferrer";
}
