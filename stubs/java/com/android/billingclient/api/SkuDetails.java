/*
 * Stand-in for Google Play Billing Library 3.x (not served by any registry): a store that connects,
 * knows no purchase unless a test hands one to the app, and whose purchase flow ends unpaid.
 */
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }
}
