// Stand-in for the Play billing client. No store is behind it, so no payment can be made and it
// answers unpaid: the user owns only the purchases in heldPurchases, none unless a test adds one.
// Like the real client's, its answers reach their listeners later, on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    /** The purchases that the store holds for this user. */
    public static final List<Purchase> heldPurchases = new ArrayList<>();
    /** Whether the store can be reached; when it can't, startConnection reports the service disconnected. */
    public static boolean serviceReachable = true;

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(final BillingClientStateListener listener) {
        mainHandler.post(() -> {
            if (serviceReachable) listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
            else listener.onBillingServiceDisconnected();
        });
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new ArrayList<>(heldPurchases));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> skuDetailsList = new ArrayList<>();
        for (String sku : params.skusList) skuDetailsList.add(new SkuDetails(sku));
        mainHandler.post(() -> listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), skuDetailsList));
    }

    /** No payment can be made here: a held SKU is already owned, any other is unavailable. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        int responseCode = BillingResponseCode.BILLING_UNAVAILABLE;
        for (Purchase purchase : heldPurchases) {
            if (purchase.getSku().equals(params.skuDetails.sku)) responseCode = BillingResponseCode.ITEM_ALREADY_OWNED;
        }
        final BillingResult result = new BillingResult(responseCode);
        mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(result, null));
        return result;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        int responseCode = BillingResponseCode.ITEM_NOT_OWNED;
        for (Purchase purchase : heldPurchases) {
            if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                purchase.acknowledged = true;
                responseCode = BillingResponseCode.OK;
            }
        }
        final BillingResult result = new BillingResult(responseCode);
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(result));
    }
}
