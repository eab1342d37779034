/*
 * Reacts to connectivity-change broadcasts by resending cached requests. onReceive decides from
 * the active network and the broadcast extras whether a connection is usable. If so, it starts a
 * worker thread that calls TryToSendCachedRequests. That method loads the "requests" cache through
 * CacheManager, sends each entry with SendResponseTask, and deletes entries whose send returned
 * text. A static AtomicBoolean shared by all receiver instances keeps passes from overlapping.
 */
package com.galrotix.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.galrotix.cache.CacheManager;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class NetworkStateReceiver extends BroadcastReceiver
{
    private static final String TAG = "GalrotixConnectivityReceiv";
    /**
     * True while a resend pass runs; it is static so that separate receiver instances, created per
     * broadcast, share it.
     */
    private static final AtomicBoolean isRunning = new AtomicBoolean(false);
    public void onReceive(final Context context, final Intent intent)
    {
        Log.d(TAG, "Network connectivity change");
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = manager.getActiveNetworkInfo();

            boolean hasConnectivity = true;
            boolean shouldLoadRequest = false;
            if (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected()) {
                Log.i(TAG, "Network " + networkInfo.getTypeName() + " connected.");
                shouldLoadRequest = true;
            }

            // Also accepts a network that is still connecting; when the broadcast carries no
            // extras, these two checks alone decide the result.
            if (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnectedOrConnecting()) {
                Log.i(TAG, "Network " + networkInfo.getTypeName() + " connected or connecting.");
                shouldLoadRequest = true;
            }

            if (intent.getExtras() != null) {
                boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                Log.d(TAG, "noConnectivity=" + noConnectivity);
                // with extras present, only the no-connectivity flag keeps the active network's state
                if (intent.getExtras().getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                    Log.d(TAG, "There's no network connectivity");
                    // Example: with the no-connectivity flag set and a connected active network,
                    // the result stays true; with no active network it becomes false. Without the
                    // flag, hasConnectivity stays true, so the assignment below yields true even
                    // when no active network was found.
                    hasConnectivity = shouldLoadRequest;
                }
                NetworkInfo mNetworkInfo = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);

                if (mNetworkInfo != null && mNetworkInfo.getState() == NetworkInfo.State.CONNECTED) {
                    Log.i(TAG, "Network " + mNetworkInfo.getTypeName() + " connected");
                }

                if (mNetworkInfo != null) {
                    Log.i(TAG, "Network state " + mNetworkInfo.getState());
                }

                NetworkInfo mOtherNetworkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);
                String mReason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);
                Boolean mIsFailover = Boolean.valueOf(intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false));

                Log.d(TAG, "onReceive(): mNetworkInfo=" + mNetworkInfo + " mOtherNetworkInfo = " + (mOtherNetworkInfo == null ? "[none]" : mOtherNetworkInfo + " noConn=" + noConnectivity));
                shouldLoadRequest = hasConnectivity;
            }

            Log.i(TAG, "ShouldLoadRequest " + shouldLoadRequest);
            if (shouldLoadRequest) {
                // Sending does network I/O and sleeps, so it runs off the thread that delivers the
                // broadcast.
                new Thread(new Runnable() {
                    public void run()
                    {// send all requests from cache
                        try {
                            TryToSendCachedRequests(context);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }

        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    public void TryToSendCachedRequests(Context context)
    {
        // Checked and set in one step, so two worker threads cannot both start a pass.
        if(!isRunning.compareAndSet(false, true))
        {
            return;
        }

        try {
            // Pauses one second before reading the cache; the flag stays set meanwhile, so
            // broadcasts arriving in that second start no second pass.
            Thread.sleep(1000);
            CacheManager<SendResponseTaskParams> cacheManager = new CacheManager<>();
            cacheManager.init("requests", context);
            Map<String, SendResponseTaskParams> cachedRequests = cacheManager.getCachedRequests();
            for (Iterator<Map.Entry<String, SendResponseTaskParams>> it = cachedRequests.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, SendResponseTaskParams> nextRequest = it.next();
                Log.d(TAG, "read request " + nextRequest.getKey() + " = " + nextRequest.getValue());
                SendResponseTaskParams params =  nextRequest.getValue();
                // Sends synchronously on this worker thread, one request at a time.
                String result = SendResponseTask.execute(params.dataUrl, params.dataUrlParameters, context, true);
                Log.d(TAG, "send response result = " + result);
                // An empty result leaves the entry in the cache, so it is tried again on a later
                // connectivity change.
                if(!result.isEmpty())
                {
                    cacheManager.deleteRequest(nextRequest.getKey());
                }
                // Removes the entry only from the map returned for this pass; the cache itself
                // changes only through deleteRequest above.
                it.remove();
            }
        }
        catch (Exception e) {
            Log.e(TAG, "saveRequest error: ", e);
        }
        finally {
            // Cleared on every exit, including exceptions, so a later broadcast can start a new
            // pass.
            isRunning.set(false);
        }
    }
}
