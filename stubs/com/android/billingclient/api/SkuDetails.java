// Stand-in for the Play billing client's SkuDetails: only the SKU it describes.
package com.android.billingclient.api;

public class SkuDetails {
    final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }
}
