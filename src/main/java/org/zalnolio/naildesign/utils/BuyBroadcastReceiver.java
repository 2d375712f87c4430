/*
 * Forwards every broadcast it receives to buyAction on the MainActivity given at construction; the
 * intent's action and extras are ignored, so the registered filter alone decides which broadcasts
 * start a purchase.
 */
package org.zalnolio.naildesign.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.zalnolio.naildesign.activities.MainActivity;

public class BuyBroadcastReceiver extends BroadcastReceiver {
    MainActivity mainActivity;

    public BuyBroadcastReceiver(MainActivity mainActivity){
        this.mainActivity = mainActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        mainActivity.buyAction();
    }
}
