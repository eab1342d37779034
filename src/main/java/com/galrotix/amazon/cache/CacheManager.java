package com.galrotix.amazon.cache;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * Stores one serialized T per file in a directory under the app's files dir. The file name, a
 * millisecond timestamp (the next free one when it is taken), is the key used by
 * getCachedRequests and deleteRequest.
 */
public class CacheManager<T>{
	public static String TAG =  "Cache";
	private File cacheDirFile;
	
	private void checkCacheDir(String cacheDir,Context context)
	{
		try {
			// The directory is resolved only once, so later init calls with another name keep the
			// first directory.
			if(cacheDirFile == null)
			{
				cacheDirFile = new File(context.getFilesDir(), cacheDir);
				if(!cacheDirFile.exists())
				{
					cacheDirFile.mkdir();
				}
			}
		} catch (Exception e) {
			Log.e(TAG,"checkCacheDir",e);
		}
	}
	
	public void init(String cacheDir, Context context)
	{	
		try {	
			checkCacheDir(cacheDir,context);
		} catch (Exception e) {
			Log.e(TAG, "Could not create cache directory" + e.getLocalizedMessage());
		}
		
	}
	

	public void cacheRequest(T requestData)
	{
		FileOutputStream fileOutputStream = null;
		ObjectOutputStream objectOutputStream = null;
		try {
			// A second request cached in the same millisecond takes the next free name, so it
			// overwrites nothing.
			File requestFile = new File(cacheDirFile, "" + System.currentTimeMillis());
			while (!requestFile.createNewFile())
			{
				requestFile = new File(cacheDirFile, "" + (Long.parseLong(requestFile.getName()) + 1));
			}
			
			fileOutputStream = new FileOutputStream(requestFile, false);
			objectOutputStream = new ObjectOutputStream(fileOutputStream);
			objectOutputStream.writeObject(requestData);
		} catch (Exception e) {
			Log.e(TAG, "cacheRequest error: ", e);
			return;
		} finally {
			// Closed on every path, also when writeObject fails.
			try {
				objectOutputStream.close();
			} catch (Exception e2) {}

			try {
				fileOutputStream.close();
			} catch (Exception e2) {}
		}
	}
	
	/**
	 * Returns a map from file name to request. If reading the directory fails, for example before
	 * init, the exception is caught and the map holds whatever was collected so far.
	 */
	public HashMap<String, T> getCachedRequests()
	{
		HashMap<String, T> requestMap = new HashMap<String, T>();
		try {
			
			File[] cachedRequest = cacheDirFile.listFiles();
			
			for (int i = 0; i < cachedRequest.length; i++)
			{
				File currentFile = cachedRequest[i];
				Log.i(TAG, "Found cached request" + currentFile.getName());
				
				// A file that fails to deserialize maps to null, but its key can still be passed
				// to deleteRequest.
				requestMap.put(currentFile.getName(), loadRequestData(currentFile));
			}
		} catch (Exception e) {
			Log.i(TAG, "Could not cache request" + e.getLocalizedMessage());

		}
		return requestMap;
	}	
	
	@SuppressWarnings("unchecked")
	private T loadRequestData(File currentFile) {
		
		FileInputStream fileInputStream = null;
		ObjectInputStream objectInputStream = null;
		T requestData;
		try {
			fileInputStream = new FileInputStream(currentFile);
			objectInputStream = new ObjectInputStream(fileInputStream);
			requestData = (T) objectInputStream.readObject();
		} catch (Exception e1) {
			Log.e(TAG, "loadRequestData error: ", e1);
			return null;
		} finally {
			// Closed on every path, also for a file that fails to deserialize.
			try {
				fileInputStream.close();
			} catch (Exception e) {}
			try {
				objectInputStream.close();
			} catch (Exception e) {}
		}
		
		return requestData;
	}

	/**
	 * filename is a key from getCachedRequests. A missing file is ignored.
	 */
	public void deleteRequest(String filename)
	{		
		try {
			File requestFile = new File(cacheDirFile, filename);
			Log.i(TAG, "Deleting " + filename + " from cache");
			
			if (requestFile.exists())
			{
				try {
					requestFile.delete();
				} catch (Exception e) {
					Log.i(TAG, "Could not delete " + filename + " from cache", e);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "deleteRequest error: ", e);
		}
		
	}

}
