/*
 * Builds the messaging service with Robolectric and hands it a message whose data holds one entry.
 * The test expects a log line under tag NDE equal to the data map's text form, {title=New
 * designs}.
 */
package org.zalnolio.naildesign.utils;

import static org.junit.Assert.assertTrue;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AFirebaseMessageServiceTest {

    @Test
    public void aMessagesDataIsLogged() {
        AFirebaseMessageService service = Robolectric.buildService(AFirebaseMessageService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.example").addData("title", "New designs").build());
        assertTrue(ShadowLog.getLogsForTag("NDE").stream().anyMatch(log -> log.msg.equals("{title=New designs}")));
    }
}
