package org.zalnolio.naildesign.models;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * A post's comments as the server sends them.
 */
public class Comments {
    @Expose
    private List<Comment> data;

    public List<Comment> getData() {
        return data;
    }
}
