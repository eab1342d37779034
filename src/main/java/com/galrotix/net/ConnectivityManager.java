/*
 * Reports network state to the Unity side through the Android connectivity service. init fetches
 * that service once from the current Unity activity and keeps it in a static field that every
 * method shares. registerNetworkCallback forwards system network events as data messages in the
 * comm section through Util.sendDataMessage. getConnectedState is polled and returns a CommResult
 * serialized to JSON. Both call init first, so either may be the first call, but neither works
 * until UnityPlayer.currentActivity is set.
 */
package com.galrotix.net;

import android.content.Context;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.Log;

import com.galrotix.runtime.CommResult;
import com.galrotix.util.Util;
import com.unity3d.player.UnityPlayer;

import java.util.SortedMap;
import java.util.TreeMap;

public class ConnectivityManager {
    private static final String TAG = "GalrotixConnectivity";
    private static final String SECTION_NAME="comm";
    /**
     * Event names passed as the second argument of Util.sendDataMessage, one for each callback
     * method below.
     */
    private static final String ON_AVAILABLE = "DispatchOnAvailable";

    private static final String ON_CAPABILITIES_CHANGED = "DispatchOnCapabilitiesChanged";

    private static final String ON_LINK_PROPERTIES_CHANGED = "DispatchOnLinkPropertiesChanged";

    private static final String ON_LOSING = "DispatchOnLosing";

    private static final String ON_LOST = "DispatchOnLost";


    /**
     * Stays null until getSystemService returns a value inside init; once set, it is never
     * replaced.
     */
    private static android.net.ConnectivityManager connectivityManager;

    /**
     * Returns 0 when the service is already held or was just looked up, -1 with no current Unity
     * activity, and -2 with no application context. A 0 does not prove the field is set, because
     * getSystemService may return null, so callers check it again.
     */
    public static int init() {
        if (connectivityManager == null) {
            if (UnityPlayer.currentActivity == null) {
                Log.e(TAG, "There is not Unity player activity");
                return -1;
            }

            Context context = UnityPlayer.currentActivity.getApplicationContext();
            if (context == null) {
                Log.e(TAG, "There is not Unity player context");
                return -2;
            }

            connectivityManager = (android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        }

        return 0;
    }


    /**
     * Returns -1 for any init failure, -3 if the service is still null, and otherwise 0. Below
     * Lollipop it returns 0 without registering anything. Each call adds another listener and
     * another callback that this class never unregisters, so calling it twice makes every event
     * arrive twice.
     */
    public static int registerNetworkCallback() {
        if (0 != init())
            return -1;

        if (connectivityManager == null)
            return -3;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            connectivityManager.addDefaultNetworkActiveListener(new android.net.ConnectivityManager.OnNetworkActiveListener() {
                @Override
                public void onNetworkActive() {
                    Log.d(TAG, "onNetworkActive");
                }
            });

            // The builder adds no filters of its own, so the request matches networks that have
            // the builder's default capabilities, over any transport.
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            connectivityManager.registerNetworkCallback(builder.build(), new android.net.ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable (Network network)
                {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        // getNetworkInfo can return null for a network it no longer knows; then
                        // this event sends nothing.
                        NetworkInfo netInfo = connectivityManager.getNetworkInfo(network);
                        if (netInfo != null) {
                            Log.d(TAG, "onAvailable " + netInfo.toString());
                            Util.sendDataMessage(SECTION_NAME, ON_AVAILABLE, netInfo.toString());
                        }
                    }
                }

                @Override
                public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities)
                {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        NetworkInfo netInfo = connectivityManager.getNetworkInfo(network);
                        if (netInfo != null) {
                            Log.d(TAG, "onCapabilitiesChanged " + netInfo.toString() + "networkCapabilities:" + networkCapabilities.toString());
                            Util.sendDataMessage(SECTION_NAME, ON_CAPABILITIES_CHANGED, netInfo.toString() + "networkCapabilities:" + networkCapabilities.toString());
                        }
                    }
                }

                @Override
                public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties)
                {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        NetworkInfo netInfo = connectivityManager.getNetworkInfo(network);
                        if (netInfo != null) {
                            Log.d(TAG, "onLinkPropertiesChanged " + netInfo.toString() + " linkProperties " + linkProperties.toString());
                            // The payload joins the network info and link properties with a
                            // semicolon, while onCapabilitiesChanged joins them with the text
                            // networkCapabilities:.
                            Util.sendDataMessage(SECTION_NAME, ON_LINK_PROPERTIES_CHANGED, netInfo.toString() + ";" + linkProperties.toString());
                        }

                    }
                }
                @Override
                public void onLosing(Network network, int maxMsToLive)
                {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        Log.d(TAG, "onLosing " + network.toString() + " maxMsToLive " + maxMsToLive);

                        // Unlike onAvailable and the change events, losing and lost still send a
                        // message when this lookup is null, using the Network's own string
                        // instead.
                        NetworkInfo netInfo = connectivityManager.getNetworkInfo(network);
                        if (netInfo != null) {
                            Log.d(TAG, "onLosing " + netInfo.toString() + " maxMsToLive " + maxMsToLive);
                            Util.sendDataMessage(SECTION_NAME, ON_LOSING, netInfo.toString() + " maxMsToLive " + maxMsToLive);
                        } else {
                            Util.sendDataMessage(SECTION_NAME, ON_LOSING, network.toString() + "maxMsToLive " + maxMsToLive);
                        }
                    }
                }

                @Override
                public void onLost(Network network)
                {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        Log.d(TAG, "onLost " + network.toString());


                        NetworkInfo netInfo = connectivityManager.getNetworkInfo(network);
                        if (netInfo != null) {
                            Log.d(TAG, "onLost " + netInfo.toString());
                            Util.sendDataMessage(SECTION_NAME, ON_LOST, netInfo.toString());
                        } else {
                            Util.sendDataMessage(SECTION_NAME, ON_LOST, network.toString());

                        }

                    }
                }
            });
        }

        return 0;
    }


    public static String getConnectedState(boolean detailed) {
        String moreInfoKey = "message";

        // TreeMap keeps the entries sorted by key. Each return path, error paths included, builds
        // a CommResult from this map, so problems come back as a status, not as an exception.
        SortedMap<String, String> moreInfo = new TreeMap();

        try {
            // An init failure gives UNKNOWN status with type NONE, and the reason goes under
            // message.
            if (0 != init()){
                Log.e(TAG, "ConnectivityManager init error");
                moreInfo.put(moreInfoKey, "ERROR_INIT ConnectivityManager init error");
                return (new CommResult(CommResult.ConnectionStatusEnum.UNKNOWN, CommResult.ConnectionTypeEnum.NONE, moreInfo)).toJson();
            }

            try {
                // Airplane mode comes before every later check: a non-zero global setting returns
                // NO_INTERNET at once. A failure to read the setting is ignored, and the checks go
                // on.
                boolean isAirplaneModeActivated = Settings.Global.getInt(UnityPlayer.currentActivity.getContentResolver(),
                        Settings.Global.AIRPLANE_MODE_ON, 0) != 0;

                if (isAirplaneModeActivated) {
                    moreInfo.put(moreInfoKey, "Airplane mode");
                    return (new CommResult(CommResult.ConnectionStatusEnum.NO_INTERNET, CommResult.ConnectionTypeEnum.NONE, moreInfo)).toJson();
                }
            } catch (Exception ex) {
            }


            if (connectivityManager == null) {
                Log.e(TAG, "ConnectivityManager is null");
                moreInfo.put(moreInfoKey, "ConnectivityManager is null");
                return (new CommResult(CommResult.ConnectionStatusEnum.UNKNOWN, CommResult.ConnectionTypeEnum.NONE, moreInfo)).toJson();
            }

            // This is the active network, or null when there is none. Its type is what later picks
            // out the fully connected network.
            NetworkInfo ni = connectivityManager.getActiveNetworkInfo();

            if (ni != null) {
                Log.d(TAG, "getActiveNetworkInfo founded. State=" + ni.toString());
                // Detailed mode adds the active network's state fields here, before the scan. The
                // values from getExtraInfo and getReason may be null.
                if (detailed) {
                    moreInfo.put("detailedState", ni.getDetailedState().toString());
                    moreInfo.put("extraInfo", ni.getExtraInfo());
                    moreInfo.put("reason", ni.getReason());
                    moreInfo.put("subtypeName", ni.getSubtypeName());
                    moreInfo.put("networkInfoCount", "" + connectivityManager.getAllNetworkInfo().length);
                }
            }

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {



                android.net.Network[] all = connectivityManager.getAllNetworks();

                // Set when a network of the active type is validated for internet access
                boolean fullyConnected = false;

                int maxDownSpeed = -1;
                int maxUpSpeed = -1;
                boolean hasConnectedToInternet = false;
                // Scans every network. A network of the active network's type that is connected or
                // connecting and has both INTERNET and VALIDATED marks the result fully connected.
                // Without detailed, the first such match returns at once, so moreInfo then holds
                // entries only from networks scanned before it.
                for (int i =0; i < all.length; ++i) {
                    android.net.Network net = all[i];
                    NetworkInfo netInfo = connectivityManager.getNetworkInfo(net);
                    if (netInfo == null) {
                        Log.d(TAG, i + " net info is null=");
                        continue;
                    }

                    // TYPE_DUMMY networks are left out of both the match and the statistics below.
                    if (netInfo.getType() == android.net.ConnectivityManager.TYPE_DUMMY) {
                        continue;
                    }

                    if (ni != null && netInfo.getType() == ni.getType()) {
                        android.net.NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(net);
                        if (netInfo.isConnectedOrConnecting() && capabilities != null && capabilities.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
                                && capabilities.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                            if (!detailed)
                                return (new CommResult(CommResult.ConnectionStatusEnum.FULLY_CONNECTED, ni.getType(), moreInfo)).toJson();
                            fullyConnected = true;
                        }
                    }


                    android.net.NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(net);
                    if (networkCapabilities != null) {
                        // Entries are keyed by type name, so a second network of the same type
                        // replaces the first one's entry.
                        moreInfo.put(netInfo.getTypeName(), networkCapabilities.toString());
                        if (networkCapabilities.getLinkDownstreamBandwidthKbps() > maxDownSpeed)
                            maxDownSpeed = networkCapabilities.getLinkDownstreamBandwidthKbps();

                        if (networkCapabilities.getLinkUpstreamBandwidthKbps() > maxUpSpeed)
                            maxUpSpeed = networkCapabilities.getLinkUpstreamBandwidthKbps();

                        // Any network with INTERNET sets this, whether validated or not and
                        // whatever its type. It matters only when no fully connected network was
                        // found.
                        hasConnectedToInternet |= networkCapabilities.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
                    }

                }

                // Bandwidth in kbps is divided by 1024 and shown as Mbps, then also divided by 8
                // and shown as MBps, all with integer division. For example, 20000 kbps gives
                // 19Mbps (2MBps). With no capabilities, the starting value of -1 gives 0Mbps
                // (0MBps), because Java division truncates toward zero.
                moreInfo.put("download", (maxDownSpeed / 1024) + "Mbps" + " (" + ((maxDownSpeed / 8) / 1024) + "MBps)");
                moreInfo.put("upload", (maxUpSpeed /1024) + "Mbps" + " (" + ((maxUpSpeed / 8) / 1024) + "MBps)");
                // The Wi-Fi signal strength is added whenever WifiManager has connection info,
                // whatever the active network is.
                WifiManager wifiManager = (WifiManager) UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifiManager != null && wifiManager.getConnectionInfo() != null) {
                    moreInfo.put("rssi", "" + wifiManager.getConnectionInfo().getRssi()); //rssi
                }
                // The status is chosen in order: a fully connected network of the active type
                // first, then any network with INTERNET, then none.
                if (fullyConnected) {
                    // ni is non-null here, because fullyConnected is only set when ni is
                    // non-null.
                    return (new CommResult(CommResult.ConnectionStatusEnum.FULLY_CONNECTED, ni.getType(), moreInfo)).toJson();
                } else if (hasConnectedToInternet) {
                    // Some network offers internet, but none of the active type is validated, so
                    // the type is reported as OTHER.
                    return (new CommResult(CommResult.ConnectionStatusEnum.CONNECTED_NO_INTERNET, CommResult.ConnectionTypeEnum.OTHER, moreInfo)).toJson();
                }

                // Reached when no network had the INTERNET capability, or none returned
                // capabilities.
                return (new CommResult(CommResult.ConnectionStatusEnum.NO_INTERNET, CommResult.ConnectionTypeEnum.NONE, moreInfo)).toJson();
            } else {
                // This branch does no capability check, so any active network counts as fully
                // connected; with no active network the result is NO_INTERNET.
                if (ni != null) {
                    return (new CommResult(CommResult.ConnectionStatusEnum.FULLY_CONNECTED, ni.getType(), moreInfo)).toJson();
                }

                Log.e(TAG, "getActiveNetworkInfo not founded. No connectivity.");
                // This note goes under msg, while the other paths put theirs under message.
                moreInfo.put("msg", "ActiveNetwork not founded.");
                return (new CommResult(CommResult.ConnectionStatusEnum.NO_INTERNET, CommResult.ConnectionTypeEnum.NONE, moreInfo)).toJson();
            }
        } catch (Exception ex) {
            // An exception in any step above gives UNKNOWN with the exception's message under
            // message.
            ex.printStackTrace();
            moreInfo.put(moreInfoKey, ex.getLocalizedMessage());
            return (new CommResult(CommResult.ConnectionStatusEnum.UNKNOWN, CommResult.ConnectionTypeEnum.NONE, moreInfo)).toJson();
        }
    }



}
