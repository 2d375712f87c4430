package org.zalnolio.naildesign;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.zalnolio.naildesign.adapters.PostsAdapter;
import org.zalnolio.naildesign.api.ServerApi;
import org.zalnolio.naildesign.api.ServerService;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Shared by the tests, which run against the API server stand-in the build starts.
 */
public abstract class AppTestSupport {

    @Before
    public void signedOut() {
        FirebaseAuth.getInstance().signOut();
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    protected static SharedPreferences prefs() {
        return context().getSharedPreferences("PREF", Context.MODE_PRIVATE);
    }

    /** A new user of the server, its apikey stored as the app stores it at sign-in. */
    protected static String signUp() throws Exception {
        String apikey = ServerApi.getClient(context()).create(ServerService.class)
                .user("", UUID.randomUUID().toString(), "Tester", "firebase").execute()
                .body().getAsJsonObject().get("apikey").getAsString();
        prefs().edit().putString("apikey", apikey).apply();
        return apikey;
    }

    /** Runs the main looper until the condition holds, while the server answers on other threads. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    protected static RecyclerView list(Fragment fragment, int id) {
        return fragment.getView().findViewById(id);
    }

    protected static PostsAdapter posts(Fragment fragment, int id) {
        return (PostsAdapter) list(fragment, id).getAdapter();
    }
}
