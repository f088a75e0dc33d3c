/*
 * Wraps Google Play Billing in static methods that share one BillingClient, a cached
 * product-details list and a cached purchases list. Each public operation first checks that the
 * client is ready. If it is not, initClient builds and connects a new client, and a callback
 * either re-enters the same operation on OK or passes the failing code on. Lookups fill their
 * cache on first use and then re-enter, so checks and purchases are answered from the caches.
 * Purchase updates clear the purchase cache, report to the optional BillingListener and
 * acknowledge purchased items.
 */
package com.lorvalor.fbsupport.billing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.Arrays;
import java.util.List;

public class BillingManager {
    /**
     * Replaced by each initClient call. Every operation except acknowledgePurchase and
     * consumePurchase checks isReady before using it.
     */
    public static BillingClient client;
    /**
     * Optional observer for every outcome; each use is null-checked.
     */
    public static BillingListener listener;

    /**
     * Null until loadProduct succeeds; checkProduct and buySku load it first when it is null.
     */
    private static List<SkuDetails> skuDetails;
    /**
     * Null means not yet loaded or invalidated. Purchase updates and consumePurchase reset it so
     * the next check queries again.
     */
    private static List<Purchase> purchases;

    private static PurchasesUpdatedListener purchasesUpdatedListener =
            new PurchasesUpdatedListener() {
                @Override
                public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchasesList) {
                    // Cleared before anything else, so a later checkPurchasedItem queries again
                    // and sees the new purchase.
                    purchases = null; //Clear cache
                    Log.d("BillingManager", "onPurchasesUpdated: ");
                    int responseCode = billingResult.getResponseCode();
                    // An OK result with a null or empty list also takes the error branch, so
                    // onPurchaseError can receive the OK code.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchasesList != null && purchasesList.size() > 0) {
                        for (Purchase purchase : purchasesList) {
                            // Pending purchases get neither a success report nor an
                            // acknowledgement.
                            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                                continue;
                            }

                            if (listener != null) {
                                listener.onPurchaseSuccess(purchase.getSku());
                            }

                            acknowledgePurchase(purchase);
                        }
                    } else {
                        Log.d("BillingManager", "onPurchasesUpdated: err");
                        if (listener != null) {
                            listener.onPurchaseError(responseCode);
                        }
                    }
                }
            };

    /**
     * The callbacks below carry a BillingResponseCode or one of this class's negative codes, and
     * the retry wrappers re-enter only on OK.
     */
    public interface ClientReadyCallback {
        void onClientReady(int result);
    }

    public interface ProductCallback {
        void onProductResult(SkuDetails product, int result);
    }

    public interface PurchasesCallback {
        void onPurchasesLoaded(int result);
    }

    public interface PurchaseCheckCallback {
        void onPurchaseChecked(int result);
    }

    public interface SkuCallback {
        void onSkuResult(int result);
    }

    /**
     * Queries only the "remove_ads_watermark" in-app product, so a lookup of any other id ends in
     * -102 from checkProduct or -101 from buySku.
     */
    private static void loadProduct(final Context context, final SkuCallback callback) {
        Log.d("BillingManager", "loadProduct: ");
        if (client == null || !client.isReady()) {
            // If the client is missing or not ready, it connects first and re-enters on OK; a
            // failed setup code goes straight to the callback.
            ClientReadyCallback readyCallback = new ClientReadyCallback() {
                @Override
                public void onClientReady(int result) {
                    if (result == BillingClient.BillingResponseCode.OK) {
                        loadProduct(context, callback);
                    } else {
                        callback.onSkuResult(result);
                    }
                }
            };
            initClient(context, readyCallback);
        } else {
            final List<String> skuList = Arrays.asList("remove_ads_watermark");
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList);
            params.setType("inapp");
            client.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        if (listener != null) {
                            listener.onLoadSkuDetails(true, billingResult.getResponseCode());
                        }
                        skuDetails = skuDetailsList;
                    } else {
                        if (listener != null) {
                            listener.onLoadSkuDetails(false, billingResult.getResponseCode());
                        }
                    }

                    // Runs after the cache is set, so checkProduct or buySku re-entering on OK
                    // find the details.
                    callback.onSkuResult(billingResult.getResponseCode());
                }
            });
        }
    }

    /**
     * Each call builds a fresh client with pending purchases enabled and purchase updates routed
     * to purchasesUpdatedListener. The connection itself completes asynchronously.
     */
    public static void initClient(Context context, final ClientReadyCallback callback) {
        Log.d("BillingManager", "initClient:");
        BillingClient.Builder builder = BillingClient.newBuilder(context);
        builder.enablePendingPurchases();
        builder.setListener(purchasesUpdatedListener);

        client = builder.build();
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // The caller's callback runs before listener.onInit, so a retried operation may
                // start before the listener hears about setup.
                callback.onClientReady(billingResult.getResponseCode());
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d("BillingManager", "onBillingSetupFinished: SUCCESS");
                    if (listener != null) {
                        listener.onInit(true, billingResult.getResponseCode());
                    }
                } else {
                    Log.d("BillingManager", "onBillingSetupFinished: FAIL");
                    if (listener != null) {
                        listener.onInit(false, billingResult.getResponseCode());
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d("BillingManager", "onBillingServiceDisconnected: ");
            }
        });
    }

    /**
     * Resolves in three stages, re-entering on OK after each of the first two: connect, load the
     * product cache, then search it. A match returns the details with OK; no match returns null
     * with -102.
     */
    public static void checkProduct(final Context context, final String productId, final ProductCallback callback) {
        Log.d("BillingManager", "checkProduct: ");
        if (client == null || !client.isReady()) {
            ClientReadyCallback readyCallback = new ClientReadyCallback() {
                @Override
                public void onClientReady(int result) {
                    if (result == BillingClient.BillingResponseCode.OK) {
                        checkProduct(context, productId, callback);
                    } else {
                        callback.onProductResult(null, result);
                    }
                }
            };
            initClient(context, readyCallback);
        } else {
            if (skuDetails == null) {
                SkuCallback skuCallback = new SkuCallback() {
                    @Override
                    public void onSkuResult(int result) {
                        if (result == BillingClient.BillingResponseCode.OK) {
                            checkProduct(context, productId, callback);
                        } else {
                            callback.onProductResult(null, result);
                        }
                    }
                };
                loadProduct(context, skuCallback);
            } else {
                for (int i = 0; i < skuDetails.size(); i++) {
                    if (skuDetails.get(i).getSku().equals(productId)) {
                        callback.onProductResult(skuDetails.get(i), BillingClient.BillingResponseCode.OK);
                        return;
                    }
                }

                callback.onProductResult(null, -102);
            }
        }
    }

    /**
     * When the client is ready this branch is synchronous: queryPurchases returns its result
     * directly, and the callback runs before the method returns.
     */
    public static void loadPurchasedItems(final Context context, final PurchasesCallback callback) {
        Log.d("BillingManager", "loadPurchasedItems: ");
        if (client == null || !client.isReady()) {
            ClientReadyCallback readyCallback = new ClientReadyCallback() {
                @Override
                public void onClientReady(int result) {
                    if (result == BillingClient.BillingResponseCode.OK) {
                        loadPurchasedItems(context, callback);
                    } else {
                        callback.onPurchasesLoaded(result);
                    }
                }
            };
            initClient(context, readyCallback);
        } else {
            Purchase.PurchasesResult purchasesResult = client.queryPurchases("inapp");
            if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchasesResult.getPurchasesList() != null) {
                Log.d("BillingManager", "Purchase List Size:" + purchasesResult.getPurchasesList().size());
                // The cache changes only on OK with a list; on failure it keeps its previous
                // value.
                purchases = purchasesResult.getPurchasesList();

                if (listener != null) {
                    listener.onLoadPurchases(true, purchasesResult.getResponseCode());
                }
            } else {
                if (listener != null) {
                    listener.onLoadPurchases(false, purchasesResult.getResponseCode());
                }
            }

            callback.onPurchasesLoaded(purchasesResult.getResponseCode());
        }
    }

    /**
     * Uses the same connect-then-load pattern, then scans the cached purchases. Only PURCHASED
     * items count, and unacknowledged ones up to and including the match are acknowledged along
     * the way. For example, checking B in [A unacknowledged, B] acknowledges A, then reports OK.
     * No match reports -103.
     */
    public static void checkPurchasedItem(final Context context, final String productId, final PurchaseCheckCallback callback) {
        Log.d("BillingManager", "checkPurchasedItem: ");
        if (client == null || !client.isReady()) {
            ClientReadyCallback readyCallback = new ClientReadyCallback() {
                @Override
                public void onClientReady(int result) {
                    if (result == BillingClient.BillingResponseCode.OK) {
                        checkPurchasedItem(context, productId, callback);
                    } else {
                        callback.onPurchaseChecked(result);
                    }
                }
            };
            initClient(context, readyCallback);
        } else {
            if (purchases == null) {
                PurchasesCallback pc = new PurchasesCallback() {
                    @Override
                    public void onPurchasesLoaded(int result) {
                        if (result == BillingClient.BillingResponseCode.OK) {
                            checkPurchasedItem(context, productId, callback);
                        } else {
                            callback.onPurchaseChecked(result);
                        }
                    }
                };
                loadPurchasedItems(context, pc);
            } else {
                for (int j = 0; j < purchases.size(); j++) {
                    Purchase p = purchases.get(j);
                    if (p.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                        continue;
                    }

                    // Acknowledgement is asynchronous, and its result reaches only the listener,
                    // not this callback.
                    if (!p.isAcknowledged()) {
                        acknowledgePurchase(p);
                    }

                    if (p.getSku().equals(productId)) {
                        callback.onPurchaseChecked(BillingClient.BillingResponseCode.OK);
                        return;
                    }
                }

                callback.onPurchaseChecked(-103);
            }
        }
    }

    /**
     * Uses the static client without a readiness check and reports the result only to the
     * listener. It does not check isAcknowledged itself: checkPurchasedItem checks before calling
     * it, onPurchasesUpdated does not.
     */
    public static void acknowledgePurchase(Purchase purchase) {
        AcknowledgePurchaseParams.Builder abuilder = AcknowledgePurchaseParams.newBuilder();
        abuilder.setPurchaseToken(purchase.getPurchaseToken());
        client.acknowledgePurchase(abuilder.build(), new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                if (listener != null) {
                    listener.onAcknowledged(billingResult.getResponseCode());
                }
            }
        });
    }


    /**
     * Consumes the first cached purchase whose SKU matches, whatever its purchase state. With no
     * match nothing is sent and consumeListener is never called. With no cache it loads purchases
     * and re-enters once they load with OK.
     */
    public static void consumePurchase(Context context, String productId, ConsumeResponseListener consumeListener) {
        if (purchases != null) {
            for (Purchase p : purchases) {
                if (p.getSku().equals(productId)) {
                    ConsumeParams.Builder consume = ConsumeParams.newBuilder();
                    consume.setPurchaseToken(p.getPurchaseToken());
                    client.consumeAsync(consume.build(), consumeListener);
                    // Cleared right after the asynchronous consume is sent, so later checks query
                    // again rather than report the consumed item as owned.
                    purchases = null; //Clear cache
                    break;
                }
            }
        } else {
            PurchasesCallback pc = new PurchasesCallback() {
                @Override
                public void onPurchasesLoaded(int result) {
                    // Retrying after a failed load would loop forever
                    if (result == BillingClient.BillingResponseCode.OK) {
                        consumePurchase(context, productId, consumeListener);
                    }
                }
            };
            loadPurchasedItems(context, pc);
        }
    }

    /**
     * Ensures the client and the product cache as the other lookups do, then launches the purchase
     * screen for the matching details. onPurchaseStatus receives the launch code, or -101 when the
     * product is not cached. The purchase itself arrives later through purchasesUpdatedListener.
     */
    public static void buySku(final Activity activity, final String productId)
    {
        Log.d("BillingManager", "buySku: ");
        if (client == null || !client.isReady()) {
            ClientReadyCallback readyCallback = new ClientReadyCallback() {
                @Override
                public void onClientReady(int result) {
                    if (result == BillingClient.BillingResponseCode.OK) {
                        buySku(activity, productId);
                    } else {
                        if (listener != null) {
                            listener.onPurchaseStatus(result);
                        }
                    }
                }
            };
            initClient(activity, readyCallback);
        } else {
            if (skuDetails == null) {
                SkuCallback sc = new SkuCallback() {
                    @Override
                    public void onSkuResult(int result) {
                        if (result == BillingClient.BillingResponseCode.OK) {
                            buySku(activity, productId);
                        } else {
                            if (listener != null) {
                                listener.onPurchaseStatus(result);
                            }
                        }
                    }
                };
                loadProduct(activity, sc);
            } else {

                for (SkuDetails sku : skuDetails) {
                    if (sku.getSku().equals(productId)) {
                        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
                        builder.setSkuDetails(sku);

                        BillingFlowParams flowParams = builder.build();

                        // This code reports whether the flow launched, not whether the user bought
                        // anything.
                        BillingResult result = client.launchBillingFlow(activity, flowParams);
                        if (listener != null) {
                            listener.onPurchaseStatus(result.getResponseCode());
                        }

                        return;
                    }
                }

                if (listener != null) {
                    listener.onPurchaseStatus(-101);
                }
            }
        }
    }

    /**
     * Observer for the whole class; the boolean variants pair a success flag with the raw response
     * code.
     */
    public interface BillingListener {
        void onPurchaseError(int responseCode);

        void onPurchaseStatus(int result);

        void onPurchaseSuccess(String productId);

        void onLoadSkuDetails(boolean suc, int code);

        void onLoadPurchases(boolean suc, int code);

        void onAcknowledged(int code);

        void onInit(boolean suc, int code);
    }
}
