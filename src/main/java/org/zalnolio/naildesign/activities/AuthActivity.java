package org.zalnolio.naildesign.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.gson.JsonElement;

import org.json.JSONObject;
import org.zalnolio.naildesign.R;
import org.zalnolio.naildesign.api.ServerApi;
import org.zalnolio.naildesign.api.ServerService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Google sign-in, then Firebase sign-in with the account's id token, then the server's user call,
 * whose apikey is stored as PREF "apikey" for every later call.
 */
public class AuthActivity extends AppCompatActivity {
    private static final String TAG = "NDE";
    private static final int RC_SIGN_IN = 9001;
    private GoogleSignInClient mGoogleSignInClient;
    private FirebaseAuth mAuth;
    private ServerService serverService;
    private SharedPreferences sharedPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        mAuth = FirebaseAuth.getInstance();
        serverService = ServerApi.getClient(getApplicationContext()).create(ServerService.class);
        sharedPrefs = getSharedPreferences("PREF", MODE_PRIVATE);

        findViewById(R.id.authSignInButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(mGoogleSignInClient.getSignInIntent(), RC_SIGN_IN);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN) {
            try {
                GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
                firebaseAuthWithGoogle(account);
            } catch (ApiException e) {
                Log.d(TAG, "Google sign in failed: " + e.getStatusCode());
                showError();
            }
        }
    }

    private void firebaseAuthWithGoogle(final GoogleSignInAccount account) {
        AuthCredential credential = GoogleAuthProvider.getCredential(account.getIdToken(), null);
        mAuth.signInWithCredential(credential).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    updateUserApi(mAuth.getCurrentUser(), account.getDisplayName());
                } else {
                    showError();
                }
            }
        });
    }

    /**
     * On "ok" the reply's apikey and the account's name are stored and the screen closes.
     */
    private void updateUserApi(FirebaseUser user, final String username) {
        String apiKey = sharedPrefs.getString("apikey", "");
        serverService.user(apiKey, user.getUid(), username, user.getProviderId()).enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                try {
                    JSONObject jsonObject = new JSONObject(response.body().toString());
                    String status = jsonObject.has("status") ? jsonObject.getString("status") : "";
                    if (status.equals("ok")) {
                        sharedPrefs.edit()
                                .putString("apikey", jsonObject.getString("apikey"))
                                .putString("username", username != null ? username : "")
                                .apply();
                        Toast.makeText(getApplicationContext(), getString(R.string.auth_signed_in), Toast.LENGTH_SHORT).show();
                        finish();
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                showError();
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                Log.d(TAG, "Failed: " + t.getMessage());
                showError();
            }
        });
    }

    private void showError() {
        Toast.makeText(getApplicationContext(), getString(R.string.authorisation_error), Toast.LENGTH_SHORT).show();
    }
}
