/*
 * Shows a bundled HTML help page in a WebView. The page name comes from the first argument, read
 * in onCreate and used in onCreateView. When it is null or empty, a default is chosen by mode: in
 * portal mode help_seltevo or help_nroad by Config.copyIsSeltevo, under helps/, and otherwise help
 * under vpnhelps/.
 */
package com.seltevo.vkeeper.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.seltevo.vkeeper.Config;
import com.seltevo.vkeeper.R;

import java.util.HashMap;
import java.util.Map;

public class HelpWebFragment extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private WebView mFh_webview;
    protected static final String TAG = "NK_HelpWebFragment";

    private EditText mHelp_edittext;
    boolean flag = true;


    public static HelpWebFragment newInstance(String param1, String param2) {
        HelpWebFragment fragment = new HelpWebFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public HelpWebFragment() {
    }

    /**
     * Page name without the .html suffix.
     */
    private String mParam1;
    private String mParam2;

    private static Map<String, String> helpmap = new HashMap<String, String>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, as after using the bare constructor, mParam1 stays null and the
        // default page loads.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_helpweb, container,
                false);

        // Looked up in the activity's views, not this fragment's layout, so it is null if the
        // activity has no such view.
        mHelp_edittext = (EditText) getActivity().findViewById(R.id.mHelp_edittext);

        mFh_webview = (WebView) rootView.findViewById(R.id.mFh_webview);

        String xmlpath_name = mParam1;
        Log.i(TAG, "mParam1--->" + mParam1);

        String xmlpath;
        if(Config.vpn_portal_flag) {
            if ((xmlpath_name == null) || (xmlpath_name.equals(""))) {
                if(Config.copyIsSeltevo){
                    xmlpath_name = "help_seltevo";
                }else {
                    xmlpath_name = "help_nroad";
                }
            }
            xmlpath = "file:///android_asset/helps/" + xmlpath_name + ".html";
        }else{
            if((xmlpath_name == null) || (xmlpath_name.equals(""))){
                xmlpath_name = "help";
            }
            xmlpath = "file:///android_asset/vpnhelps/" + xmlpath_name + ".html";
        }

        mFh_webview.loadUrl(xmlpath);

        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

    }
}
