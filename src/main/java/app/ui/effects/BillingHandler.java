/*
 * Connects the main activity's two billing buttons and its banner ad to one in-app product,
 * "remove_ads_watermark". The top button starts a purchase of it and the bottom button consumes
 * it. refresh() or queryRemoveAdsPurchase() checks whether the product is owned, and the response
 * code decides the outcome: the buy button and banner are hidden, or the product is looked up and
 * ads are started. Callbacks reach the buttons through fields on the activity that the constructor
 * fills, so the constructor must run before any query.
 */
package app.ui.effects;

import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.ads.AdView;
import com.dalrelio.MainActivity;
import com.dalrelio.videoeditor.R;
import com.lorvalor.fbsupport.AnalyticsHelper;

public class BillingHandler extends com.lorvalor.fbsupport.billing.BaseBillingHandler<MainActivity> {


    /**
     * Finds both buttons in the activity's current layout and stores them on the activity for the
     * callbacks to use. If a view id is missing, findViewById returns null and setting its
     * listener throws.
     */
    public BillingHandler(MainActivity activity) {
        super(activity);
        activity.topButton = (Button) activity.findViewById(R.id.buy_pro_button);


        activity.topButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyRemoveAds();
            }
        });
        activity.bottomButton = (Button) activity.findViewById(R.id.consume_but);
        activity.bottomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                consumeRemoveAds();
            }
        });
    }



    /**
     * Reached only from the -103 branch of queryRemoveAdsPurchase. It shows the buy button only
     * when the product lookup returns code 0.
     */
    private void queryRemoveAdsProduct(){
        com.lorvalor.fbsupport.billing.BillingManager.checkProduct(
                getActivity(),
                "remove_ads_watermark",
                new com.lorvalor.fbsupport.billing.BillingManager.ProductCallback(){

                    @Override
                    public void onProductResult(SkuDetails product, int responseCode) {
                        Log.d("BillingHandler", "onCheckProduct: " + responseCode);
                        if(responseCode == 0){
                            getActivity().topButton.setVisibility(View.VISIBLE);
                        } else {
                            // Any nonzero code hides the buy button, so no purchase can be
                            // started, and logs the code.
                            getActivity().topButton.setVisibility(View.GONE);
                            AnalyticsHelper.logRemoveAdError(getActivity(), responseCode);
                        }

                    }
                });

    }

    @Override
    public void onAcknowledged(int billingResponseCode) {

    }

    /**
     * On a consume result of 0, the bottom button is hidden and the top button shown again, so the
     * product can be bought a second time.
     */
    private void consumeRemoveAds(){
        com.lorvalor.fbsupport.billing.BillingManager.consumePurchase(getActivity(), "remove_ads_watermark",
                new ConsumeResponseListener(){

                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                        if(billingResult.getResponseCode() == 0){
                            getActivity().bottomButton.setVisibility(View.GONE);
                            getActivity().topButton.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    private void buyRemoveAds(){
        com.lorvalor.fbsupport.billing.BillingManager.buySku(getActivity(), "remove_ads_watermark");

    }

    @Override
    public void onPurchaseSuccess(String sku) {
        // Purchases of any other SKU are ignored. Because equals is called on sku, a null sku
        // throws here, before the activity check.
        if(sku.equals("remove_ads_watermark")){
            // Returns before any toast or view change if the handler no longer has an activity.
            if(getActivity() == null) return;
            Toast.makeText(getActivity(), "Purchase Status: SUCCESSFUL", Toast.LENGTH_LONG).show();
            getActivity().topButton.setVisibility(View.GONE);
            AnalyticsHelper.logEvent("REMOVE_AD_SUCCESFULL");
        }
    }

    /**
     * Re-reads the remove-ads purchase, so the buy button and the banner follow it.
     */
    public void refresh(){
        queryRemoveAdsPurchase();
    }

    public void queryRemoveAdsPurchase(){
        com.lorvalor.fbsupport.billing.BillingManager.checkPurchasedItem(getActivity(), "remove_ads_watermark",
                new com.lorvalor.fbsupport.billing.BillingManager.PurchaseCheckCallback(){
                    @Override
                    public void onPurchaseChecked(int responseCode) {
                        Log.d("BillingHandler", "onCheckPurchase: " + responseCode);
                        if(responseCode == 0){
                            // Code 0 hides the buy button. The banner is looked up here and stored
                            // on the activity before it is hidden, and initAds() is not called in
                            // this branch.
                            getActivity().topButton.setVisibility(View.GONE);
                            getActivity().adView = (AdView) getActivity().findViewById(R.id.adView);
                            getActivity().adView.setVisibility(View.GONE);
                        } else if(responseCode == -103){
                            queryRemoveAdsProduct();
                            getActivity().initAds();
                        } else {
                            getActivity().initAds();
                            AnalyticsHelper.logRemoveAdError(getActivity(), responseCode);
                        }
                    }
                });
    }
}
