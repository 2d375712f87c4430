/*
 * Stand-in for PhotoView (not served by any registry): an ImageView that tells a tap on the picture
 * (its click listener) from a tap outside it (its OnOutsidePhotoTapListener).
 */
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

public interface OnOutsidePhotoTapListener {
    void onOutsidePhotoTap(ImageView imageView);
}
