/*
 * Settings tab with three rows. School settings opens HintActivity, about opens AboutActivity, and
 * the self-service row opens getSelefUrl with a view intent. The self-service row is hidden while
 * that URL is empty, and this is checked again on every onResume.
 */
package com.seltevo.vkeeper.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.seltevo.vkeeper.Config;
import com.seltevo.vkeeper.MyApplication;
import com.seltevo.vkeeper.R;
import com.seltevo.vkeeper.activitys.AboutActivity;
import com.seltevo.vkeeper.activitys.HintActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Settings tab: school settings, about, and the self-service site when one is set.
 */
public class SetFragment extends Fragment {

    private final Logger logger = LoggerFactory.getLogger(SetFragment.class);
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private View set_self;

    /**
     * The two strings are kept in the arguments bundle, so they survive the fragment being
     * recreated.
     */
    public static SetFragment newInstance(String param1, String param2) {
        SetFragment fragment = new SetFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The self-service URL: "SelfUrl" of the "vpnpro" preferences in the VPN variant,
     * Config.MYSELF_URL in the portal variant, "" when there is none.
     */
    public static String getSelefUrl() {
        String url;
        // When vpn_portal_flag is set, the fixed Config value is used; otherwise the value comes
        // from the preferences, which default to "".
        if (Config.vpn_portal_flag) {
            url = Config.MYSELF_URL;
        } else {
            url = MyApplication.getAppContext().getSharedPreferences("vpnpro", Context.MODE_PRIVATE)
                    .getString("SelfUrl", "");
        }
        // A null Config value becomes "", so callers can test isEmpty() without a null check.
        return url == null ? "" : url;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootview = inflater.inflate(R.layout.fragment_set, container, false);
        rootview.findViewById(R.id.set_school).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), HintActivity.class));
            }
        });
        rootview.findViewById(R.id.set_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), AboutActivity.class));
            }
        });
        // Kept as a field because onResume sets its visibility; onResume runs after onCreateView,
        // so the field is set by then.
        set_self = rootview.findViewById(R.id.set_self);
        set_self.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = getSelefUrl();
                logger.error("open self url " + url);
                // The row is shown only when the URL was non-empty at the last onResume.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });
        return rootview;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The school settings may have changed the URL since the view was made.
        set_self.setVisibility(getSelefUrl().isEmpty() ? View.GONE : View.VISIBLE);
    }
}
