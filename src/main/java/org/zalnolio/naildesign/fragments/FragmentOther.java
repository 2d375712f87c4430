/*
 * Shows a tappable list of five settings entries and turns each tap into an action chosen by its
 * position. onCreateView builds the label list, wraps it in a SettingsAdapter on a vertical
 * LinearLayoutManager, and installs a click listener, so the label order and the switch cases must
 * stay in step. At tap time the listener reads the Firebase sign-in state to pick the profile or
 * sign-in screen. It reads the private PREF preferences to choose between a local inAppBuy
 * broadcast and a toast, or it builds store and email intents.
 */
package org.zalnolio.naildesign.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.List;

import org.zalnolio.naildesign.R;
import org.zalnolio.naildesign.activities.AboutActivity;
import org.zalnolio.naildesign.activities.AuthActivity;
import org.zalnolio.naildesign.activities.ProfileActivity;
import org.zalnolio.naildesign.adapters.SettingsAdapter;

public class FragmentOther extends Fragment {
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private SettingsAdapter settingsAdapter;
    /**
     * Read only at tap time; a missing or empty inAppStatus string counts as not purchased.
     */
    private SharedPreferences sharedPrefs;
    /**
     * Queried on each tap rather than caching a user, so a sign-in or sign-out after the view is
     * built still picks the right screen.
     */
    private FirebaseAuth mAuth;

    /**
     * A public no-argument constructor lets the framework recreate the fragment after a
     * configuration change or process death.
     */
    public FragmentOther() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_other, container, false);
        recyclerView = rootView.findViewById(R.id.settingsRecycleView);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        // The file name PREF must match the file where inAppStatus is written, or the purchase
        // check never sees that value.
        sharedPrefs = getActivity().getSharedPreferences("PREF", Context.MODE_PRIVATE);

        // The index in this list is the position passed to onItemClick: 0 profile, 1 rate, 2
        // about, 3 remove ads, 4 contact. Adding or reordering entries means changing the switch
        // cases to match.
        List<String> settingNames = new ArrayList<>();
        settingNames.add(getActivity().getString(R.string.other_profile_label));
        settingNames.add(getActivity().getString(R.string.other_rate_this_app));
        settingNames.add(getActivity().getString(R.string.other_about_label));
        settingNames.add(getActivity().getString(R.string.other_remove_ads_label));
        settingNames.add(getActivity().getString(R.string.other_contactus));

        mAuth = FirebaseAuth.getInstance();

        settingsAdapter = new SettingsAdapter(getContext(), new ArrayList<>(settingNames));
        settingsAdapter.setOnItemClickListener(new SettingsAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The adapter position; anything outside 0 to 4 falls to default and does nothing.
                switch (position) {
                    case 0:
                        try {
                            // Signed out goes to AuthActivity and signed in goes to
                            // ProfileActivity; SINGLE_TOP reuses the screen if it is already on
                            // top, and any failure is only printed.
                            if (mAuth.getCurrentUser() == null) {
                                Intent intent = new Intent(getContext(), AuthActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(getContext(), ProfileActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(intent);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 1:
                        Uri uri = null;
                        Intent rateIntent;
                        String packageName = getActivity().getPackageName();
                        try {
                            // Tries the store app's market scheme first; when no app handles it,
                            // ActivityNotFoundException sends the same package id to the web store
                            // page instead.
                            uri = Uri.parse("market://details?id=" + packageName);
                            rateIntent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(rateIntent);
                        } catch (ActivityNotFoundException e) {
                            uri = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);
                            rateIntent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(rateIntent);
                        }
                        break;
                    case 2:
                        try {
                            Intent intent = new Intent(getContext(), AboutActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 3:
                        // The empty-string default makes a missing key behave as not purchased,
                        // which sends the buy broadcast; any non-empty value shows the
                        // already-purchased toast instead.
                        if (sharedPrefs.getString("inAppStatus", "").equals("")) {
                            Intent buyIntent = new Intent("inAppBuy");
                            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(buyIntent);
                        } else {
                            Toast.makeText(getContext(), getResources().getString(R.string.main_ispurchased), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 4:
                        // Builds the email body from a greeting, blank lines, then one line each
                        // for manufacturer, model, release string and SDK level, e.g. ending in
                        // Version Code: 13 and ANDROID API: 33.
                        String msg = getResources().getString(R.string.other_hello) + "\n\n\n";
                        String manuf = Build.MANUFACTURER;
                        String model = Build.MODEL;
                        String ver = Build.VERSION.RELEASE;
                        int api = Build.VERSION.SDK_INT;

                        msg += "\nManufacture: " + manuf;
                        msg += "\nMODEL: " + model;
                        msg += "\nVersion Code: " + ver;
                        msg += "\nANDROID API: " + api;

                        Intent feedback = new Intent(Intent.ACTION_SEND);
                        feedback.setType("plain/text");
                        feedback.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
                        feedback.putExtra(Intent.EXTRA_SUBJECT, getActivity().getString(R.string.other_feedback) + " Nail Art");
                        feedback.putExtra(Intent.EXTRA_TEXT, msg);
                        // A chooser titled with the contact label makes the user pick a mail app
                        // each time instead of going straight to a default.
                        startActivity(Intent.createChooser(feedback, getActivity().getString(R.string.other_contactus)));
                        break;
                    default:
                        break;
                }
            }
        });
        recyclerView.setAdapter(settingsAdapter);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
}
