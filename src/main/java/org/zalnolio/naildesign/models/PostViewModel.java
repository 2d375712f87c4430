/*
 * Holds two separate LiveData slots for a Post, one for favourites and one for new posts; the
 * getters return the mutable holders themselves, so any caller can set or observe them.
 */
package org.zalnolio.naildesign.models;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class PostViewModel extends ViewModel {
    private MutableLiveData<Post> postForFav = new MutableLiveData<>();
    private MutableLiveData<Post> postForNew = new MutableLiveData<>();

    public MutableLiveData<Post> getPostForFav() {
        return postForFav;
    }

    public MutableLiveData<Post> getPostForNew() {
        return postForNew;
    }
}
