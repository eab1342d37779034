/*
 * Stores serializable objects of type T, one file each, in a folder under the app's private files
 * directory, and reads them back or deletes them by file name. init must run first. It fixes the
 * folder once in cacheDirFile, which every other method reads, and later init calls keep the first
 * folder. cacheRequest writes one object per timestamp-named file, getCachedRequests returns every
 * file in the folder keyed by its name, and that name is the key deleteRequest takes.
 */
package com.galrotix.cache;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

public class CacheManager<T> {
    public static String TAG = "Cache";

    /**
     * While this is null, getCachedRequests throws inside its own try and returns an empty map.
     */
    private File cacheDirFile;

    private void checkCacheDir(String cacheFolder, Context context) {
        try {
            if (cacheDirFile == null) {
                // mkdir creates only this last folder level; its parent is the files directory
                // that the Context supplies.
                cacheDirFile = new File(context.getFilesDir(), cacheFolder);
                if (!cacheDirFile.exists()) {
                    cacheDirFile.mkdir();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "checkCacheDir", e);
        }
    }

    public void init(String cacheFolder, Context context) {

        try {
            checkCacheDir(cacheFolder, context);
        } catch (Exception e) {
            Log.e(TAG, "Could not create cache directory" + e.getLocalizedMessage());
        }
    }

    public void cacheRequest(T request) {
        try {
            // The current time in milliseconds names the file. A second call in the same
            // millisecond takes the next free name, so it replaces nothing.
            File reqFile = new File(cacheDirFile, "" + System.currentTimeMillis());

            // createNewFile returns false when the name is taken, so the number goes up by one
            // until a new file is made: if file 1000 exists, the next try is 1001. The file
            // exists, empty, before anything is written, so a failed write leaves an empty file in
            // the folder.
            while (!reqFile.createNewFile()) {
                reqFile = new File(cacheDirFile, "" + (Long.parseLong(reqFile.getName()) + 1));
            }
            FileOutputStream f = new FileOutputStream(reqFile, false);
            ObjectOutputStream o = null;
            try {
                o = new ObjectOutputStream(f);
                o.writeObject(request);
            } finally {
                // Closed on every path, also when writeObject fails.
                try {
                    // If the ObjectOutputStream constructor threw, o is null and this close
                    // throws; the empty catch swallows that so f still gets closed.
                    o.close();
                } catch (Exception e) {
                }
                try {
                    f.close();
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "cacheRequest error: ", e);
        }
    }

    /**
     * Each file in the folder becomes one entry keyed by its file name. A file that fails to load
     * maps to null instead of being skipped, and an error partway through returns the entries
     * gathered so far.
     */
    public HashMap<String, T> getCachedRequests() {
        HashMap<String, T> requests = new HashMap<String, T>();

        try {
            File[] files = cacheDirFile.listFiles();

            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                Log.i(TAG, "Found cached request" + file.getName());

                requests.put(file.getName(), loadRequestData(file));
            }
        } catch (Exception e) {
            Log.i(TAG, "Could not cache request" + e.getLocalizedMessage());
        }

        return requests;
    }

    /**
     * The cast to T is unchecked because of erasure, so an object of the wrong type is not caught
     * here; it fails later where the caller uses it as T.
     */
    @SuppressWarnings("unchecked")
    private T loadRequestData(File file) {
        T t;
        try {
            FileInputStream f = new FileInputStream(file);
            ObjectInputStream o = null;
            try {
                o = new ObjectInputStream(f);

                t = (T) o.readObject();
            } finally {
                // Closed on every path, also for a file that fails to deserialize.
                try {
                    f.close();
                } catch (Exception e) {
                }
                try {
                    o.close();
                } catch (Exception e) {
                }
            }
            return t;
        } catch (Exception e) {
            Log.e(TAG, "loadRequestData error: ", e);
            return null;
        }
    }

    /**
     * Takes a key from getCachedRequests, and a name with no file behind it is only logged.
     * File.delete reports failure by returning false, not by throwing, so the inner catch sees
     * only runtime errors.
     */
    public void deleteRequest(String requestFile) {
        try {
            File file = new File(cacheDirFile, requestFile);
            Log.i(TAG, "Deleting " + requestFile + " from cache");
            if (file.exists()) {
                try {
                    file.delete();
                } catch (Exception e) {
                    Log.i(TAG, "Could not delete " + requestFile + " from cache", e);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "deleteRequest error: ", e);
        }
    }
}
