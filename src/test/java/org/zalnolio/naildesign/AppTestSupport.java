package org.zalnolio.naildesign;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.zalnolio.naildesign.activities.MainActivity;
import org.zalnolio.naildesign.adapters.PostsAdapter;
import org.zalnolio.naildesign.api.ServerApi;
import org.zalnolio.naildesign.api.ServerService;
import org.zalnolio.naildesign.fragments.FragmentHome;

import java.io.IOException;

import okhttp3.OkHttpClient;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Shared by the tests, which run against the API server stand-in the build starts.
 */
public abstract class AppTestSupport {
    /** While set, every connection goes to a closed port, as if the server could not be reached. */
    private static volatile boolean serverUnreachable;

    static {
        final ProxySelector direct = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return serverUnreachable
                        ? Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", 1)))
                        : direct.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    /** Each test starts signed out, with its own LocalBroadcastManager (a process-wide singleton). */
    @Before
    public void freshState() throws Exception {
        serverUnreachable = false;
        FirebaseAuth.getInstance().signOut();
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** New connections fail while the server is unreachable; open ones are closed. */
    protected static void serverUnreachable(boolean unreachable) {
        serverUnreachable = unreachable;
        httpClient().connectionPool().evictAll();
    }

    /** The app's own HTTP client, the one every ServerApi call goes through. */
    protected static OkHttpClient httpClient() {
        return (OkHttpClient) ServerApi.getClient(context()).callFactory();
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    protected static SharedPreferences prefs() {
        return context().getSharedPreferences("PREF", Context.MODE_PRIVATE);
    }

    protected static ServerService server() {
        return ServerApi.getClient(context()).create(ServerService.class);
    }

    /** A new user of the server for the token, its apikey stored as the app stores it at sign-in. */
    protected static String signUp(String token) throws IOException {
        String apikey = server().user("", token, "Tester", "firebase").execute()
                .body().getAsJsonObject().get("apikey").getAsString();
        prefs().edit().putString("apikey", apikey).apply();
        return apikey;
    }

    protected static String signUp() throws IOException {
        return signUp(UUID.randomUUID().toString());
    }

    /** MainActivity, started, once New shows its first page and its ad row. */
    protected static MainActivity startMain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PostsAdapter home = posts(fragment(activity, FragmentHome.class), R.id.feedListView);
        waitFor(() -> home.getItemCount() >= 15);
        return activity;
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

    /** Selects the tab in the bottom navigation and returns the fragment that it shows. */
    protected static <T extends Fragment> T showTab(FragmentActivity activity, int navId, Class<T> type) {
        ((BottomNavigationView) activity.findViewById(R.id.bottomNavigation)).setSelectedItemId(navId);
        return fragment(activity, type);
    }

    protected static RecyclerView list(Fragment fragment, int id) {
        return fragment.getView().findViewById(id);
    }

    protected static PostsAdapter posts(Fragment fragment, int id) {
        return (PostsAdapter) list(fragment, id).getAdapter();
    }

    /**
     * Runs the main looper until no call to the server is running or waiting and no answer waits
     * for the main thread, so calls that an answer starts (a reload) have finished too.
     */
    protected static void waitForServerCalls() {
        OkHttpClient client = httpClient();
        waitFor(() -> client.dispatcher().runningCallsCount() + client.dispatcher().queuedCallsCount() == 0
                && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** Taps the view of the row at the position, once the list has laid that row out. */
    protected static void tap(RecyclerView list, int position, int viewId) {
        list.scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        (viewId == 0 ? row : row.findViewById(viewId)).performClick();
    }
}
