/*
 * Keeps one shared connection to Google Play Billing and turns the state of a single subscription
 * into a stored boolean flag plus a local "removeAd" broadcast. getInstance builds the instance
 * once, and the constructor starts the connection. When setup succeeds, onBillingSetupFinished
 * queries the subscriptions the user owns and passes them to processPurchases. onPurchasesUpdated
 * uses the same path after a purchase started from startSubscription. processPurchases writes the
 * flag under "subscription" in the "PREF" preferences, which hasSubscription reads, so
 * hasSubscription returns false until a query or purchase update has been processed.
 */
package org.zalnolio.naildesign.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class BillingProvider implements PurchasesUpdatedListener, BillingClientStateListener {
    private static final String TAG = "NDE";

    private static BillingProvider instance;

    /**
     * Set to false only when setup reports BILLING_UNAVAILABLE; nothing in this class sets it back
     * to true.
     */
    public boolean billingEnable = true;

    /**
     * Product id of the one subscription: it is the id queried in startSubscription and
     * getSubscriptions and the id processPurchases matches against each purchase.
     */
    private static final String SUBID = "sub1";
    /**
     * Preferences key for the stored flag, written by processPurchases and the acknowledgement
     * callback and read by hasSubscription.
     */
    private static final String SUBSCRIPTION = "subscription";

    private BillingClient billingClient;
    private Context context;
    private SharedPreferences sharedPreferences;

    private BillingProvider(Context context) {
        this.context = context;
        this.sharedPreferences = context.getSharedPreferences("PREF", Context.MODE_PRIVATE);

        // The provider is its own purchases listener, so purchases completed from
        // startSubscription arrive in onPurchasesUpdated.
        this.billingClient = BillingClient.newBuilder(this.context)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        // Connecting is asynchronous; the result comes back to onBillingSetupFinished on this same
        // object.
        if (!this.billingClient.isReady()) {
            Log.d(TAG, "BillingClient: Start connection...");
            this.billingClient.startConnection(this);
        }
    }

    /**
     * Synchronized so concurrent first calls build just one client; only the context from the
     * first call is kept, and later arguments are ignored.
     */
    public static synchronized BillingProvider getInstance(Context context) {
        if (instance == null) {
            instance = new BillingProvider(context);
        }

        return instance;
    }

    /**
     * Reads the cached flag without contacting the billing service, so it reflects the last
     * processed purchase list and defaults to false.
     */
    public boolean hasSubscription() {
        return sharedPreferences.getBoolean(SUBSCRIPTION, false);
    }

    /**
     * Looks up the details for SUBID, then launches the purchase screen from the callback; the
     * outcome goes to onPurchasesUpdated rather than being returned here.
     */
    public void startSubscription(Activity activity) {
        List<String> list = new ArrayList<>();
        list.add(SUBID);

        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setType(BillingClient.SkuType.SUBS)
                .setSkusList(list)
                .build();

        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                // A failed lookup or a null list launches nothing and reports nothing to the
                // caller.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                    for (int i = 0; i < list.size(); i++) {
                        SkuDetails details = list.get(i);

                        BillingFlowParams flowParams = BillingFlowParams
                                .newBuilder()
                                .setSkuDetails(details)
                                .build();

                        billingClient.launchBillingFlow(activity, flowParams);
                    }
                }
            }
        });
    }

    /**
     * Same query as startSubscription, but the details go to the caller's listener instead of
     * starting a purchase.
     */
    public void getSubscriptions(SkuDetailsResponseListener listener) {
        List<String> list = new ArrayList<>();
        list.add(SUBID);

        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setType(BillingClient.SkuType.SUBS)
                .setSkusList(list)
                .build();

        billingClient.querySkuDetailsAsync(params, listener);
    }

    @Override
    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
        Log.d(TAG, "onBillingSetupFinished");
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // Rebuilds the flag at each successful connection from the subscriptions the store
            // reports, so an empty result stores false.
            Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
            if (purchasesResult.getPurchasesList() != null) {
                Log.d(TAG, purchasesResult.getPurchasesList().toString());
                processPurchases(purchasesResult.getPurchasesList());
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
            // Other failure codes leave billingEnable unchanged.
            billingEnable = false;
            Log.d(TAG, "FAIL BILLING!");
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        Log.d(TAG, "onBillingServiceDisconnected");
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
        Log.d(TAG, "onPurchasesUpdated");
        // Cancelled or failed purchases leave the stored flag as it was.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
            processPurchases(list);
        }
    }

    /**
     * Marks the subscription active if any purchase in the list has SUBID; for example, a list
     * with one "sub1" purchase stores true and sends one "removeAd" broadcast, while an empty list
     * stores false.
     */
    private void processPurchases(List<Purchase> list) {
        // Held in an AtomicBoolean so the anonymous acknowledgement listener can change it, since
        // captured locals must be effectively final.
        AtomicBoolean subscr = new AtomicBoolean(false);
        for (int i = 0; i < list.size(); i++) {
            Purchase purchase = list.get(i);

            if (purchase.getSku().equals(SUBID)) {
                subscr.set(true);

                // send removeAd intent
                Intent intent = new Intent("removeAd");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                // acknowledge the subscription purchase
                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

                // Only unacknowledged purchases are acknowledged; already acknowledged ones just
                // keep the flag true.
                if (!purchase.isAcknowledged()) {
                    billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                Log.d(TAG, "AcknowledgePurchaseResponse - OK");
                            } else {
                                // This callback runs when the request completes, which can be
                                // after the write at the end of processPurchases, so it also
                                // stores false directly instead of relying on subscr.
                                subscr.set(false);
                                Log.d(TAG, "AcknowledgePurchaseResponse - FAIL");
                                sharedPreferences.edit().putBoolean(SUBSCRIPTION, false).apply();
                            }
                        }
                    });
                }

            }
        }

        // Written once the loop ends; an acknowledgement failure reported later overwrites it with
        // false.
        sharedPreferences.edit().putBoolean(SUBSCRIPTION, subscr.get()).apply();
    }
}
