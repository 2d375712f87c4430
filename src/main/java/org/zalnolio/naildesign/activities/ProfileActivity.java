/*
 * Lets a signed-in user edit a display name, save it locally under "username", and send it to the
 * server through ServerService.user together with the stored "apikey", the Firebase uid and the
 * provider id. The save handler writes the preference before the network call, so the local name
 * changes even when the server update is skipped or fails. The screen closes on an "ok" status, on
 * the home button, or after signing out of both Firebase and the Google sign-in client.
 */
package org.zalnolio.naildesign.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.gson.JsonElement;

import org.zalnolio.naildesign.R;
import org.zalnolio.naildesign.api.ServerApi;
import org.zalnolio.naildesign.api.ServerService;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProfileActivity extends AppCompatActivity {
    private static final String TAG = "NDE";
    private MaterialToolbar mToolbar;
    private MaterialButton mProfileSaveButton;
    private TextInputEditText mUserNameEdit;
    private TextInputLayout mUserNameLayout;
    private SharedPreferences sharedPrefs;
    private ServerService serverService;
    private GoogleSignInClient mGoogleSignInClient;
    private FirebaseAuth mAuth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        mToolbar = findViewById(R.id.profileToolbar);
        setSupportActionBar(mToolbar);

        // Asks for an ID token for the web client id and the email; in this class the client built
        // from these options is used only to sign out.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        mAuth = FirebaseAuth.getInstance();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.other_profile_label);

        serverService = ServerApi.getClient(getApplicationContext()).create(ServerService.class);
        sharedPrefs = getSharedPreferences("PREF", MODE_PRIVATE);

        mUserNameEdit = findViewById(R.id.profileUserNameEdit);
        mUserNameLayout = findViewById(R.id.profileUserNameLayout);
        mProfileSaveButton = findViewById(R.id.profileSaveButton);

        // An empty or missing saved name leaves the field as the layout defines it.
        if(!sharedPrefs.getString("username","").equals(""))
            mUserNameEdit.setText(sharedPrefs.getString("username",""));
        mProfileSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // username
                if(mUserNameEdit.getText().length() < 6){
                    // Fewer than six characters blocks the save. For example, "anna" (4) shows the
                    // error and "annabel" (7) is saved; spaces count toward the length.
                    mUserNameLayout.setError(getString(R.string.comment_error_min));
                    mUserNameLayout.setErrorEnabled(true);
                }else{
                    // apply() updates the in-memory preferences at once and writes to disk in the
                    // background, so the name is kept locally whatever happens to the request
                    // below.
                    sharedPrefs = getSharedPreferences("PREF", MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    editor.putString("username", mUserNameEdit.getText().toString());
                    editor.apply();

                    updateUserApi();
                }
            }
        });
    }

    public void updateUserApi(){
        // A missing key gives "", which makes the method return early below without any message.
        String apiKey = sharedPrefs.getString("apikey","");

        FirebaseUser currentUser = mAuth.getCurrentUser();
        if (currentUser != null) {
            String user_id = currentUser.getUid();
            String provider = currentUser.getProviderId();
            String username = mUserNameEdit.getText().toString();

            // If any value is empty, the method returns silently: it shows no toast, sends no
            // request, and leaves the screen open, although the name is already saved locally.
            if(apiKey.equals("") || user_id.equals("") || provider.equals("") || username.equals(""))
                return;

            // Retrofit runs the request in the background and on Android delivers both callbacks
            // on the main thread, so showing a toast and calling finish() there is allowed.
            serverService.user(apiKey, user_id, username, provider).enqueue(new Callback<JsonElement>() {
                @Override
                public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                    // A null body or unparsable JSON lands in the catch, which shows the error too.
                    try {
                        JsonElement result = response.body();
                        JSONObject jsonObject = new JSONObject(result.toString());
                        // A body without "status" counts as a failure, like any status other than
                        // "ok".
                        String status = (jsonObject.has("status"))?jsonObject.getString("status"):"";
                        if(status.equals("ok")){
                            Toast.makeText(getApplicationContext(), getString(R.string.auth_profile_updated),Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.error),Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), getString(R.string.error),Toast.LENGTH_SHORT).show();
                    }
                }
                // On a network failure the screen stays open and tells the user.
                @Override
                public void onFailure(Call<JsonElement> call, Throwable t) {
                    Toast.makeText(getApplicationContext(), getString(R.string.message_problem_with_internet),Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            // No user is signed in
            Toast.makeText(getApplicationContext(), getString(R.string.authorisation_error),Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.profile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both checks always run and super is always called, so the return value comes from the
        // base class even for items handled here.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        if (item.getItemId() == R.id.actionSignOut) {
            signOut();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Signs out of Firebase at once, then signs out of the Google client; the screen finishes when
     * that task completes, whether it succeeded or failed, because the task result is not checked.
     */
    private void signOut() {
        mAuth.signOut();
        mGoogleSignInClient.signOut().addOnCompleteListener(this,
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        finish();
                    }
                });
    }

}
