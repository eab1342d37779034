/* Stand-in for Amazon Appstore IAP's ProductType (not served here): the types store-catalogue.json uses. */
package com.amazon.device.iap.model;

public enum ProductType {
    CONSUMABLE,
    ENTITLED
}
