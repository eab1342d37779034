/*
 * Sends one HTTP request to dataUrl with the parameter string written as the request body, and
 * returns the response text. On failure, the request is saved in the CacheManager store named
 * "requests" unless fromCache is true. SendResponseTaskAsync runs the same call through AsyncTask.
 */
package com.galrotix.amazon.notification;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.galrotix.amazon.cache.CacheManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

public class SendResponseTask {
  private static final String TAG = "SendResponseTask";

  /**
   * Returns "" on any failure. Each response line is followed by '\r', so a body "ok\ndone"
   * becomes "ok\rdone\r".
   */
  public static String execute(String dataUrl, String dataUrlParameters, Context context, boolean fromCache) {
    String result = "";
    HttpURLConnection conn = null;
    try {
      Log.d(TAG, "Server request dataUrl=" + dataUrl);
      Log.d(TAG, "Server request dataUrlParameters=" + dataUrlParameters);
      URL url = new URL(dataUrl);
      conn = (HttpURLConnection) url.openConnection();
      conn.setRequestMethod("GET");
      conn.setUseCaches(false);
      conn.setDoInput(true);
      conn.setDoOutput(true);

      //Send request
      DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
      wr.write(dataUrlParameters.getBytes(StandardCharsets.UTF_8));
      wr.flush();
      wr.close();

      InputStream is = conn.getInputStream();
      BufferedReader rd = new BufferedReader(new InputStreamReader(is));
      String line;
      StringBuilder response = new StringBuilder();
      while ((line = rd.readLine()) != null) {
        response.append(line);
        response.append('\r');
      }
      rd.close();
      result = response.toString();
    } catch (UnknownHostException e) {
      Log.w(TAG, "No internet connection");
      if (!fromCache) {
        saveRequest(new SendResponseTaskParams(dataUrl, dataUrlParameters), context);
      }
    } catch (NullPointerException e) {
      Log.e(TAG, "Error:", e);
    } catch (Exception e) {
      Log.e(TAG, "Error:", e);
      if (!fromCache) {
        saveRequest(new SendResponseTaskParams(dataUrl, dataUrlParameters), context);
      }
    } finally {
      // The connection is disconnected on success and on every caught failure alike.
      if (conn != null) {
        conn.disconnect();
      }
    }
    Log.d(TAG, "Server response=" + result);
    return result;
  }

  private static void saveRequest(SendResponseTaskParams params, Context context) {
    try {
      CacheManager<SendResponseTaskParams> requestsCacheManager = new CacheManager<>();
      requestsCacheManager.init("requests", context);
      requestsCacheManager.cacheRequest(params);
    } catch (Exception e) {
      Log.e(TAG, "saveRequest error: ", e);
    }
  }

  /**
   * Implements Serializable so that CacheManager can persist it.
   */
  public static class SendResponseTaskParams implements Serializable {
    String dataUrl;
    String dataUrlParameters;

    SendResponseTaskParams(String dataUrl, String dataUrlParameters) {
      this.dataUrl = dataUrl;
      this.dataUrlParameters = dataUrlParameters;
    }
  }

  public static class SendResponseTaskAsync extends AsyncTask<SendResponseTaskParams, Void, String> {
    private Context mContext;

    public SendResponseTaskAsync(Context context) {
      mContext = context;
    }

    /**
     * Only params[0] is sent, and fromCache is always false, so a failed request is saved for
     * later.
     */
    protected String doInBackground(SendResponseTaskParams... params) {
      return SendResponseTask.execute(params[0].dataUrl, params[0].dataUrlParameters, mContext, false);
    }
  }
}
