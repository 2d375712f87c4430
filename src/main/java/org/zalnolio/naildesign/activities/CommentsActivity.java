package org.zalnolio.naildesign.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import org.json.JSONObject;
import org.zalnolio.naildesign.R;
import org.zalnolio.naildesign.adapters.CommentsAdapter;
import org.zalnolio.naildesign.api.ServerApi;
import org.zalnolio.naildesign.api.ServerService;
import org.zalnolio.naildesign.models.Comments;
import org.zalnolio.naildesign.models.Post;
import org.zalnolio.naildesign.utils.GlideApp;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A post's picture and comments ("post_id", and the post as JSON in "pObj"), and a new comment.
 */
public class CommentsActivity extends AppCompatActivity {
    private static final String TAG = "NDE";
    private CommentsAdapter commentsAdapter;
    private TextInputEditText mCommentEdit;
    private TextInputLayout mCommentLayout;
    private SharedPreferences sharedPrefs;
    private ServerService serverService;
    private int postId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments);
        MaterialToolbar toolbar = findViewById(R.id.commentsToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.comments_title);

        sharedPrefs = getSharedPreferences("PREF", MODE_PRIVATE);
        serverService = ServerApi.getClient(getApplicationContext()).create(ServerService.class);
        postId = getIntent().getIntExtra("post_id", -1);

        Post post = new Gson().fromJson(getIntent().getStringExtra("pObj"), Post.class);
        if (post != null && post.getImage() != null) {
            ImageView postImage = findViewById(R.id.commentsPostImage);
            GlideApp.with(this).load(post.getImage()).centerCrop().into(postImage);
        }

        commentsAdapter = new CommentsAdapter(this);
        RecyclerView recyclerView = findViewById(R.id.commentsRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(commentsAdapter);

        mCommentEdit = findViewById(R.id.commentInput);
        mCommentLayout = findViewById(R.id.commentInputLayout);
        MaterialButton sendButton = findViewById(R.id.commentSendButton);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String apikey = sharedPrefs.getString("apikey", "");
                if (mCommentEdit.getText().length() < 6) {
                    mCommentLayout.setError(getString(R.string.comment_error_min));
                    mCommentLayout.setErrorEnabled(true);
                } else if (apikey.equals("")) {
                    Toast.makeText(getApplicationContext(), getString(R.string.authorisation_error), Toast.LENGTH_SHORT).show();
                } else {
                    addComment(apikey, mCommentEdit.getText().toString());
                }
            }
        });

        loadComments();
    }

    private void loadComments() {
        serverService.getComments(sharedPrefs.getString("apikey", ""), postId).enqueue(new Callback<Comments>() {
            @Override
            public void onResponse(Call<Comments> call, Response<Comments> response) {
                Comments comments = response.body();
                if (comments != null && comments.getData() != null) {
                    commentsAdapter.setItems(comments.getData());
                }
            }

            @Override
            public void onFailure(Call<Comments> call, Throwable t) {
                Log.d(TAG, "Failed: " + t.getMessage());
            }
        });
    }

    private void addComment(String apikey, String comment) {
        serverService.addComment(apikey, postId, comment).enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                try {
                    JSONObject jsonObject = new JSONObject(response.body().toString());
                    String status = jsonObject.has("status") ? jsonObject.getString("status") : "";
                    if (status.equals("ok")) {
                        mCommentEdit.setText("");
                        mCommentLayout.setErrorEnabled(false);
                        loadComments();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                Log.d(TAG, "Failed: " + t.getMessage());
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
