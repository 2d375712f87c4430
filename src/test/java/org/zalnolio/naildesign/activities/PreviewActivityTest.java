/*
 * Checks the two ways PreviewActivity closes, the back key and a tap on its image view, each of
 * which must finish it with result code 1002. start builds a fresh activity for each case, so the
 * tap is tested on an activity that is not already finishing.
 */
package org.zalnolio.naildesign.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.zalnolio.naildesign.AppTestSupport;
import org.zalnolio.naildesign.R;

@RunWith(RobolectricTestRunner.class)
public class PreviewActivityTest extends AppTestSupport {

    @Test
    public void backAndATapOutsideThePictureCloseIt() {
        PreviewActivity back = start();
        back.onBackPressed();
        assertTrue(back.isFinishing());
        assertEquals(1002, shadowOf(back).getResultCode());

        PreviewActivity tapped = start();
        View image = tapped.findViewById(R.id.previewImage);
        long now = SystemClock.uptimeMillis();
        // A down and an up at point (2, 2) fifty milliseconds apart form a tap near the view's
        // corner, away from the centred picture the test name implies.
        image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 2, 2, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 2, 2, 0));
        assertTrue(tapped.isFinishing());
        assertEquals(1002, shadowOf(tapped).getResultCode());
    }

    private static PreviewActivity start() {
        Intent intent = new Intent(context(), PreviewActivity.class)
                .putExtra("imageUrl", "https://localhost:18443/images/1.png");
        return Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
    }
}
