/*
 * Sends a parameter string to a URL and returns the response text, and may cache a failed request
 * for later. execute does the work on the calling thread. SendResponseTaskAsync runs it in the
 * background with force false, so failures there get cached. Saved requests are wrapped in
 * SendResponseTaskParams.
 */
package com.galrotix.notification;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.galrotix.cache.CacheManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

public class SendResponseTask {
    private static final String TAG = "SendResponseTask";
    /**
     * Returns the response body as one string, or an empty string if the request fails; force true
     * skips caching a failed request.
     */
    public static String execute(String dataUrl, String dataUrlParameters, Context context, boolean force) {
        String line;
        String response = "";
        HttpURLConnection urlConnection = null;

        try {
            Log.d(TAG, "Server request dataUrl=" + dataUrl);
            Log.d(TAG, "Server request dataUrlParameters=" + dataUrlParameters);

            urlConnection = (HttpURLConnection) new URL(dataUrl).openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            // The parameters go out as the UTF-8 body of the request, not as a query string.
            DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
            wr.write(dataUrlParameters.getBytes(StandardCharsets.UTF_8));
            wr.flush();
            wr.close();

            InputStream inStream = urlConnection.getInputStream();
            BufferedReader bReader = new BufferedReader(new InputStreamReader(inStream));
            StringBuilder temp = new StringBuilder();
            while ((line = bReader.readLine()) != null) {
                temp.append(line);
                // Each line ending becomes '\r', so a body "a\nb" comes back as "a\rb\r".
                temp.append('\r');
            }

            bReader.close();
            response = temp.toString();
        } catch (UnknownHostException e) {
            Log.w(TAG, "No internet connection");
            if (!force) {
                saveRequest(new SendResponseTaskParams(dataUrl, dataUrlParameters), context);
            }
        } catch (NullPointerException e) {
            Log.e(TAG, "Error:", e);
        } catch (Exception e) {
            Log.e(TAG, "Error:", e);
            if (!force) {
                saveRequest(new SendResponseTaskParams(dataUrl, dataUrlParameters), context);
            }
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        Log.d(TAG, "Server response=" + response);
        return response;
    }

    /**
     * Stores the request in the "requests" cache; any error is logged and swallowed, so the caller
     * still gets its empty response.
     */
    private static void saveRequest(SendResponseTaskParams request, Context context) {
        try {
            CacheManager cacheManager = new CacheManager();
            cacheManager.init("requests", context);
            cacheManager.cacheRequest(request);
        } catch (Exception ex) {
            Log.e(TAG, "saveRequest error: ", ex);
        }
    }

	public static class SendResponseTaskAsync extends AsyncTask<SendResponseTaskParams, Void, String> {
        private Context mContext;
        public SendResponseTaskAsync(Context context) {
            mContext = context;
        }
		@Override
		protected String doInBackground(SendResponseTaskParams... params) {
            // Only the first params element is used; any further ones are ignored, and an empty
            // call throws.
            return SendResponseTask.execute(params[0].dataUrl,params[0].dataUrlParameters, mContext, false);
		}
	}
}
