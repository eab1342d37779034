/* Stand-in for Amazon Appstore IAP's FulfillmentResult (not served here). */
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    FULFILLED
}
