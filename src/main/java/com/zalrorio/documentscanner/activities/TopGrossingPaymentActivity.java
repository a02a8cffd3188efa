/*
 * Shows the purchase screen, sends the chosen product id to the billing service when a purchase
 * button is pressed, and closes once a purchase is confirmed. Results come back through the
 * IBillingHandler callbacks, not from the click handler. Both purchase buttons call
 * mBillingProcessor, which initViews creates, so it must exist before they can be pressed.
 */
package com.zalrorio.documentscanner.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.views.common.base.BaseActivity;

/**
 * Offers the lifetime purchase (regular or discounted product) through BillingProcessor. Only a
 * purchase the billing service confirms records Constants.PURCHASED; an error or cancel leaves the
 * user unpaid.
 */
public class TopGrossingPaymentActivity extends BaseActivity implements View.OnClickListener,
        BillingProcessor.IBillingHandler {
    /**
     * Product ids sent to the billing service. onProductPurchased ignores which one was bought, so
     * both set the same flag.
     */
    private static final String PRODUCT_LIFETIME_PURCHASE = "lifetime_purchase";
    private static final String PRODUCT_LIFETIME_PURCHASE_DISCOUNT = "lifetime_purchase_discount";

    private BillingProcessor mBillingProcessor;

    @Override
    public int getLayoutId() {
        return R.layout.activity_top_grossing_payment;
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        mBillingProcessor = BillingProcessor.newBillingProcessor(this, "YOUR_GOOGLE_PLAY_LICENSE_KEY", this);
        // Starts the connection to the billing service. onBillingInitialized is called when it is
        // ready, and does nothing here.
        mBillingProcessor.initialize();
    }

    @Override
    public void bindEvents() {
        findViewById(R.id.payment_close_btn).setOnClickListener(this);
        findViewById(R.id.payment_lifetime_purchase_btn).setOnClickListener(this);
        findViewById(R.id.payment_lifetime_purchase_discount_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.payment_close_btn:
                finish();
                break;
            case R.id.payment_lifetime_purchase_btn:
                mBillingProcessor.purchase(this, PRODUCT_LIFETIME_PURCHASE);
                break;
            case R.id.payment_lifetime_purchase_discount_btn:
                mBillingProcessor.purchase(this, PRODUCT_LIFETIME_PURCHASE_DISCOUNT);
                break;
        }
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        // Written the way MainActivity.setItemPurchased writes it, so its getPurchased() reads it.
        SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // Both products set the same flag; productId and details are not checked.
        prefsEditor.putBoolean(Constants.PURCHASED, true);
        // commit writes synchronously, so the flag is stored before finish closes the screen.
        prefsEditor.commit();
        finish();
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        // The flag stays unset and the screen stays open, so the user can try again or close it.
        Toast.makeText(this, R.string.payment_purchase_failed, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPurchaseHistoryRestored() {
    }

    @Override
    public void onBillingInitialized() {
    }
}
