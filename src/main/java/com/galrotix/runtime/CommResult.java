/*
 * Packages a connection status, a connection type and a sorted map of string data, and renders
 * them as JSON. The constructor taking an int translates Android ConnectivityManager type codes
 * into ConnectionTypeEnum, while the other constructor takes the enum directly. toJson passes the
 * object to a Gson set up with CommResultSerializer, so the enums are written as numbers rather
 * than names.
 */
package com.galrotix.runtime;

import android.net.ConnectivityManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.SortedMap;

public class CommResult {
	/**
	 * The numbers returned by getValue, not the constant names, are what appear in the JSON.
	 */
	public enum ConnectionStatusEnum {
		FULLY_CONNECTED (0),
		CONNECTED_NO_INTERNET (1),
		NO_INTERNET(2),
		UNKNOWN (3);

		private final int value;
		private ConnectionStatusEnum (int value) {
			this.value = value;
        }
		public int getValue() {
			return value;
		}
    }

	public enum ConnectionTypeEnum {
		WIFI (0),
		MOBILE (1),
		ETHERNET (2),
		BLUETOOTH (3),
		OTHER(4),
		NONE(5);

		private final int value;
		private ConnectionTypeEnum (int value) {
			this.value = value;
        }
		public int getValue() {
			return value;
		}
    }

	/**
	 * Several platform codes collapse onto one value: TYPE_WIMAX becomes WIFI and TYPE_MOBILE_DUN
	 * becomes MOBILE. Any code not listed, such as TYPE_VPN, falls to OTHER, so this constructor
	 * never produces NONE.
	 */
	public CommResult(ConnectionStatusEnum connectionStatus, int type, SortedMap<String, String> data) {
		this.connectionStatus = connectionStatus;
		this.data = data;

		switch (type) {
		case ConnectivityManager.TYPE_WIFI:
		case ConnectivityManager.TYPE_WIMAX:
			this.connectionType = ConnectionTypeEnum.WIFI;
			break;
		case ConnectivityManager.TYPE_MOBILE:
		case ConnectivityManager.TYPE_MOBILE_DUN:
			this.connectionType = ConnectionTypeEnum.MOBILE;
			break;
		case ConnectivityManager.TYPE_ETHERNET:
			this.connectionType = ConnectionTypeEnum.ETHERNET;
			break;
		case ConnectivityManager.TYPE_BLUETOOTH:
			this.connectionType = ConnectionTypeEnum.BLUETOOTH;
			break;
		default:
			this.connectionType = ConnectionTypeEnum.OTHER;
		}
	}

	public CommResult(ConnectionStatusEnum connectionStatus, ConnectionTypeEnum connectionType, SortedMap<String, String> data) {
		this.connectionStatus = connectionStatus;
		this.connectionType = connectionType;
		this.data = data;
	}

	public ConnectionStatusEnum connectionStatus;
	public ConnectionTypeEnum connectionType;
	public SortedMap<String, String> data;

	/**
	 * A new Gson is built on each call, and the JSON goes to the info log before it is returned.
	 * data must be non-null, because the serializer walks its entries.
	 */
	public String toJson() {
    	GsonBuilder builder = new GsonBuilder();
    	builder.registerTypeAdapter(CommResult.class, new CommResultSerializer());
    	builder.registerTypeAdapter(RuntimeCompletionError.class, new RuntimeCompletionErrorSerializer());

    	Gson gson = builder.serializeNulls().create();
    	String json = gson.toJson(this);
        Log.i("CommResult=", json);

        return json;
    }

}
