package org.zalnolio.naildesign.models;

import com.google.gson.annotations.Expose;

public class Comment {
    @Expose
    private String username;
    @Expose
    private String comment;
    @Expose
    private String dateCreate;

    public String getUsername() {
        return username;
    }

    public String getComment() {
        return comment;
    }

    public String getDateCreate() {
        return dateCreate;
    }
}
