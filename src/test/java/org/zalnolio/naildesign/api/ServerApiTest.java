/*
 * Calls the Retrofit service from server() directly and inspects the OkHttp responses and the log.
 * A random apikey per test keeps each request apart from cached answers of other tests and makes
 * any logged key easy to spot.
 */
package org.zalnolio.naildesign.api;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.zalnolio.naildesign.AppTestSupport;
import org.zalnolio.naildesign.models.Posts;

import java.util.UUID;

import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class ServerApiTest extends AppTestSupport {

    @Test
    public void theSameCallWithinAMinuteIsAnsweredFromTheCache() throws Exception {
        String apikey = UUID.randomUUID().toString();
        Response<Posts> first = server().getPosts("naildesign", apikey, 2).execute();
        // A first call has a network part and no cache part; the same call repeated has the
        // reverse, and its body is still parsed.
        assertNotNull(first.raw().networkResponse());
        assertNull(first.raw().cacheResponse());

        Response<Posts> second = server().getPosts("naildesign", apikey, 2).execute();
        assertNull(second.raw().networkResponse());
        assertNotNull(second.raw().cacheResponse());
        assertNotNull(second.body().getData());
    }

    @Test
    public void aBuildThatIsNotDebuggableLogsNoKeyOfARequest() throws Exception {
        String apikey = UUID.randomUUID().toString();
        server().getPosts("naildesign", apikey, 3).execute();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Every log line is scanned, not one tag, and the message is passed as the failure
            // text so a failure shows the line holding the key.
            assertFalse(item.msg, item.msg.contains(apikey));
        }
    }
}
