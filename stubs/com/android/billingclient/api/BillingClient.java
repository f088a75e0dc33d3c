// Stand-in for Play Billing's BillingClient (pre-v5 API). No store is reached and nobody pays:
// setup succeeds, the product list answers, the owned list is empty and a purchase flow ends
// cancelled. Only a test's own call to setTestPurchases() makes a product bought.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    /** Products bought, set only by tests through setTestPurchases(). */
    private static final List<Purchase> testPurchases = new ArrayList<>();

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    /**
     * TEST HOOK, for tests only (the app never calls it): the products the user has bought,
     * replacing any set before. No argument means nothing is bought (the default). A bought
     * product is listed by queryPurchases() as PURCHASED, and a purchase flow for it completes
     * with it; consuming it removes it again.
     */
    public static void setTestPurchases(String... skus) {
        synchronized (testPurchases) {
            testPurchases.clear();
            if (skus != null) {
                for (String sku : skus) {
                    testPurchases.add(new Purchase(sku, "test-token-" + sku));
                }
            }
        }
    }

    private static Purchase findTestPurchase(String sku, String token) {
        synchronized (testPurchases) {
            for (Purchase p : testPurchases) {
                if ((sku != null && sku.equals(p.getSku()))
                        || (token != null && token.equals(p.getPurchaseToken()))) {
                    return p;
                }
            }
            return null;
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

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

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_ALREADY_OWNED = 7;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Connects at once and reports OK before returning, so isReady() is already true when the
     * listener runs (a later answer could let callers start a second connection meanwhile).
     */
    public void startConnection(BillingClientStateListener listener) {
        ready = true;
        listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    /** Answers OK on the main thread with one product for each id asked for. */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            details.add(new SkuDetails(sku));
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details);
            }
        });
    }

    /** OK with the products a test set as bought: an empty list unless a test set some. */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> owned;
        synchronized (testPurchases) {
            owned = new ArrayList<>(testPurchases);
        }
        return new Purchase.PurchasesResult(BillingResponseCode.OK, owned);
    }

    /**
     * Opens no store screen. Returns OK; then, on the main thread, the flow ends: with the
     * purchase if a test set this product as bought, otherwise cancelled (nobody pays here).
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final PurchasesUpdatedListener listener = purchasesUpdatedListener;
        SkuDetails details = params.getSkuDetails();
        final Purchase bought = details == null ? null : findTestPurchase(details.getSku(), null);
        if (listener != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (bought != null) {
                        listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK),
                                Collections.singletonList(bought));
                    } else {
                        listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
                    }
                }
            });
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    /** Answers OK on the main thread; a test purchase with this token is marked acknowledged. */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        Purchase p = findTestPurchase(null, params.getPurchaseToken());
        if (p != null) {
            p.setAcknowledged();
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK));
            }
        });
    }

    /** Answers OK on the main thread; a test purchase with this token is no longer bought. */
    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener listener) {
        final String token = params.getPurchaseToken();
        Purchase p = findTestPurchase(null, token);
        if (p != null) {
            synchronized (testPurchases) {
                testPurchases.remove(p);
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(new BillingResult(BillingResponseCode.OK), token);
            }
        });
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
