/*
 * When any purchase succeeds, whatever its SKU, this unlocks the render activity's resolution
 * options and destroys and hides its banner ad. Acknowledgements are ignored.
 */
package app.ui.effects;

import android.view.View;

import com.lorvalor.render.RenderActivity;

public class RenderHandler extends com.lorvalor.fbsupport.billing.BaseBillingHandler<RenderActivity> {
    public RenderHandler(RenderActivity activity) {
        super(activity);
    }

    @Override
    public void onPurchaseSuccess(String sku) {
        if(getActivity() == null) return;

        getActivity().resolutionFragment.onProUnlocked();
        getActivity().adView.destroy();
        getActivity().adView.setVisibility(View.GONE);
    }

    @Override
    public void onAcknowledged(int billingResponseCode) {

    }
}
