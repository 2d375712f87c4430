package org.zalnolio.naildesign.models;

import com.google.android.gms.ads.AdView;
import com.google.gson.annotations.Expose;

/**
 * One post of a feed; type 100 marks an ad row, which shows adsView instead of a picture.
 */
public class Post {
    @Expose
    private Integer id;
    @Expose
    private int type;
    @Expose
    private String image;
    @Expose
    private Integer likes;
    @Expose
    private Integer dislikes;
    @Expose
    private Integer comments;
    /** The caller's vote: 0 like, 1 dislike, -1 none. */
    @Expose
    private int active = -1;
    @Expose
    private int favorite;

    public transient AdView adsView;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getImage() {
        return image;
    }

    public Integer getLikes() {
        return likes;
    }

    public void setLikes(Integer likes) {
        this.likes = likes;
    }

    public Integer getDislikes() {
        return dislikes;
    }

    public void setDislikes(Integer dislikes) {
        this.dislikes = dislikes;
    }

    public Integer getComments() {
        return comments;
    }

    public void setComments(Integer comments) {
        this.comments = comments;
    }

    public int getActive() {
        return active;
    }

    public void setActive(int active) {
        this.active = active;
    }

    public int getFavorite() {
        return favorite;
    }

    public void setFavorite(int favorite) {
        this.favorite = favorite;
    }
}
