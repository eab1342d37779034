/*
 * Holds one request's URL and parameter string; SendResponseTask passes it to the cache.
 */
package com.galrotix.notification;

import java.io.Serializable;

public class SendResponseTaskParams implements Serializable {
    String dataUrl;
    String dataUrlParameters;
    SendResponseTaskParams(String dataUrl, String dataUrlParameters) {
        this.dataUrl = dataUrl;
        this.dataUrlParameters = dataUrlParameters;
    }
}
