/*
 * Hosts a HelpWebFragment built from the EXTRA_HELPCODE string extra, which is null when the extra
 * is absent; the back view only finishes the activity.
 */
package com.seltevo.vkeeper.activitys;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.seltevo.vkeeper.R;
import com.seltevo.vkeeper.fragments.HelpWebFragment;

/**
 * Shows the help page of the code in EXTRA_HELPCODE (the default page without one).
 */
public class HelpActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        findViewById(R.id.mHelp_Llback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // On recreation the fragment manager restores the fragment it already holds, so adding
        // only on the first creation avoids a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.mHelp_container,
                            HelpWebFragment.newInstance(getIntent().getStringExtra("EXTRA_HELPCODE"), null))
                    .commit();
        }
    }
}
