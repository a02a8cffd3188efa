/*
 * Stand-in for the Play billing library's com.anjlab.android.iab.v3.TransactionDetails, which can't
 * be had here. The BillingProcessor stand-in never completes a purchase, so none is ever made.
 */
package com.anjlab.android.iab.v3;

public class TransactionDetails {

    private TransactionDetails() {
    }
}
