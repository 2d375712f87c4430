package org.zalnolio.naildesign.models;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * A page of posts as the server sends it; data is absent when the status is not "ok".
 */
public class Posts {
    @Expose
    private List<Post> data;

    public List<Post> getData() {
        return data;
    }
}
