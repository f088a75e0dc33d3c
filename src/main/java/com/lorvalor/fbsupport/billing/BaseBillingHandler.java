/*
 * Reports billing results for an Activity that it holds only weakly, both to the user and to
 * analytics. Each callback first reads the Activity from the WeakReference. If it has been
 * collected, the callback shows nothing and logs no analytics event. Failures while loading
 * purchases or SKU details, or while connecting, are logged as events, and a failed connect also
 * shows a toast. Purchase status and purchase errors choose a dialog or toast by response code,
 * then record the code with logRemoveAdError. The one exception is a user cancel, which logs its
 * own event instead.
 */
package com.lorvalor.fbsupport.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.lorvalor.fbsupport.AnalyticsHelper;

import java.lang.ref.WeakReference;

public abstract class BaseBillingHandler<T extends Activity> implements BillingManager.BillingListener {
    /**
     * Weak so that a billing callback arriving late does not keep a closed Activity in memory.
     * getActivity returns null once the Activity is collected, and every callback checks for that
     * before touching it.
     */
    protected WeakReference<T> activityRef;

    public BaseBillingHandler(T activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    public T getActivity() {
        return this.activityRef.get();
    }

    @Override
    public void onLoadPurchases(boolean suc, int code) {
        Log.d("BillingHandler", "onLoadPurchases: " + suc + " code:" + code);
        // The debug log above runs even when the Activity is gone; only the analytics event and
        // the UI below need it.
        if (getActivity() == null) return;

        if (!suc) {
            AnalyticsHelper.logEventWithInit(getActivity(), "LOAD_PURCHASES_FAIL");
        }
    }

    @Override
    public void onInit(boolean suc, int code) {
        Log.d("BillingHandler", "onInit: " + suc + "code:" + code);
        if (getActivity() == null) return;

        if (!suc) {
            AnalyticsHelper.logEventWithInit(getActivity(), "BILLING_FAIL");
            Toast.makeText(getActivity(), "Couldn't connect to Google Play Services", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onLoadSkuDetails(boolean suc, int code) {
        Log.d("BillingHandler", "onLoadSkuDetails: " + suc + " code:" + code);
        if (getActivity() == null) return;

        if (!suc) {
            AnalyticsHelper.logEventWithInit(getActivity(), "LOAD_SKUS_FAIL");
        }
    }

    @Override
    public void onPurchaseStatus(int code) {
        if (getActivity() == null) return;

        // Any code other than OK is a failure. The two connection codes get an alert dialog and
        // every other code gets a long toast showing the number. Both paths then record the code.
        if (code != BillingClient.BillingResponseCode.OK) {
            if ((code == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) ||
                    code == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Dialog_Alert);
                builder.setMessage("Couldn't connect to Google Play Services! Make sure you've downloaded app from Google Play and connected to it.")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Left empty because the positive button dismisses the dialog by
                            // itself.
                            @Override
                            public void onClick(DialogInterface dialog, int arg1) {
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            } else {
                Toast.makeText(getActivity(), "Purchase Status! code:" + code, Toast.LENGTH_LONG).show();
            }

            AnalyticsHelper.logRemoveAdError(getActivity(), code);
        } else {
            Log.d("BillingHandler", "onPurchaseStatus: OK");
        }
    }

    @Override
    public void onPurchaseError(int code) {
        if (getActivity() == null) return;

        Log.d("BillingHandler", "onPurchaseError: CALL");
        if (code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            Toast.makeText(getActivity(), "Item Already Owned" + code, Toast.LENGTH_LONG).show();
        } else {
            // A user cancel gets its own toast and event, then returns before logRemoveAdError, so
            // it is not counted as a remove-ad error.
            if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
                Toast.makeText(getActivity(), "Purchase Cancelled!", Toast.LENGTH_LONG).show();
                AnalyticsHelper.logEvent("REMOVE_AD_CANCEL");
                return;
            } else {
                Toast.makeText(getActivity(), "Purchase Error! code:" + code, Toast.LENGTH_LONG).show();
            }
        }

        // Reached for ITEM_ALREADY_OWNED and for every code other than USER_CANCELED.
        AnalyticsHelper.logRemoveAdError(getActivity(), code);
    }
}
