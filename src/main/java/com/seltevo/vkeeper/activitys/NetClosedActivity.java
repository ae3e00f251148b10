/*
 * Shows the activity_net_close screen, where the netBack view and the system back key both close
 * this activity.
 */
package com.seltevo.vkeeper.activitys;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.seltevo.vkeeper.R;

public class NetClosedActivity extends Activity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_net_close);
        LinearLayout back = (LinearLayout) findViewById(R.id.netBack);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back row goes through onBackPressed, so it behaves like the system back key,
                // which this class overrides to call finish().
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        finish();
    }

}
