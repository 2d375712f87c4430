/*
 * Receives Firebase Cloud Messaging messages and only logs each message's data map at debug level
 * under the tag NDE; the notification content and other fields are never read.
 */
package org.zalnolio.naildesign.utils;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class AFirebaseMessageService extends FirebaseMessagingService {
    private static final String TAG = "NDE";


    public AFirebaseMessageService() {
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        if (remoteMessage.getData() != null) {
            Log.d(TAG, remoteMessage.getData().toString());
        }
    }
}
