/*
 * Stand-in for the Play billing library's com.anjlab.android.iab.v3.BillingProcessor, which can't be
 * had here. A plain stand-in that always answers unpaid: nothing is owned, and every purchase ends
 * in IBillingHandler.onBillingError. It never calls onProductPurchased.
 */
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingProcessor {

    /** The billing library's code for "billing is not available on this device". */
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    private final IBillingHandler mHandler;

    public interface IBillingHandler {
        void onProductPurchased(String productId, TransactionDetails details);

        void onPurchaseHistoryRestored();

        void onBillingError(int errorCode, Throwable error);

        void onBillingInitialized();
    }

    private BillingProcessor(IBillingHandler handler) {
        mHandler = handler;
    }

    public static BillingProcessor newBillingProcessor(Context context, String licenseKey, IBillingHandler handler) {
        return new BillingProcessor(handler);
    }

    /** Reports initialisation on the main thread, later, as the real service connection does. */
    public void initialize() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mHandler.onBillingInitialized();
            }
        });
    }

    /** Nothing is ever owned here. */
    public List<String> listOwnedProducts() {
        return new ArrayList<>();
    }

    /** There is no billing service to buy from: the purchase ends in onBillingError at once. */
    public boolean purchase(Activity activity, String productId) {
        mHandler.onBillingError(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null);
        return false;
    }
}
