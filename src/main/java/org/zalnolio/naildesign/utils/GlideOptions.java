package org.zalnolio.naildesign.utils;

import com.bumptech.glide.request.RequestOptions;

/**
 * The request options type GlideRequests keeps.
 */
public final class GlideOptions extends RequestOptions implements Cloneable {
}
