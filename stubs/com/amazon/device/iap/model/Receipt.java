/* Stand-in for Amazon Appstore IAP's Receipt (not served here): one paid purchase. */
package com.amazon.device.iap.model;

import org.json.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Unlike Amazon's Receipt, this stub offers no getProductType, isCanceled or getCancelDate.
 */
public final class Receipt {
    private final String receiptId;
    private final String sku;
    private final ProductType productType;
    private final Date purchaseDate;

    public Receipt(String receiptId, String sku, ProductType productType, Date purchaseDate) {
        this.receiptId = receiptId;
        this.sku = sku;
        this.productType = productType;
        this.purchaseDate = purchaseDate;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public String getSku() {
        return sku;
    }

    public Date getPurchaseDate() {
        return purchaseDate;
    }

    public JSONObject toJSON() {
        Map<String, Object> map = new HashMap<>();
        map.put("receiptId", receiptId);
        map.put("sku", sku);
        map.put("productType", productType.name());
        map.put("purchaseDate", purchaseDate.getTime());
        return new JSONObject(map);
    }
}
