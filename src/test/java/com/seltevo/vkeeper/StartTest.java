/*
 * Runs the default, non-portal variant through a new AppHost for each test and reads the school
 * settings that the app saves in its "vpnpro" preferences. The first start lands on HintActivity,
 * where committing the school choice saves the settings and opens the tab screen; later starts go
 * straight to the tab screen. With Config.BOOT_SWITCH on, the welcome activity first shows a
 * three-page guide with one indicator point per page.
 */
package com.seltevo.vkeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.seltevo.vkeeper.activitys.HintActivity;
import com.seltevo.vkeeper.activitys.TabActivity;
import com.seltevo.vkeeper.start.AppHost;
import com.seltevo.vkeeper.view.MyPagerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start and the school settings. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final AppHost host = new AppHost();

    private SharedPreferences vpnpro() {
        return host.app.getSharedPreferences("vpnpro", 0);
    }

    @Test
    public void firstStartSavesSchoolSettingsThenEachStartOpensTheLoginTab() {
        // host.start grants the welcome screen's permission, lets its 3 s pass and returns the
        // activity that the welcome screen opened.
        Activity first = host.start();
        assertTrue(first instanceof HintActivity);
        // Idling 500 ms lets the main looper run before the spinner adapters are read; the
        // province spinner then offers two entries.
        host.idle(500);
        assertEquals(2, ((Spinner) first.findViewById(R.id.sp_Province)).getAdapter().getCount());
        first.findViewById(R.id.mSs_Llcommit).performClick();
        assertEquals("主校区", vpnpro().getString("Zoon", null));
        assertEquals("127.0.0.1", vpnpro().getString("ServiceIp", null));
        assertEquals("localhost", vpnpro().getString("ServiceHost", null));
        assertEquals("8000", vpnpro().getString("ServicePort", null));
        assertEquals("127.0.0.1", vpnpro().getString("VersionIP", null));
        // Committing finishes the hint screen and starts the tab screen, which follow then shows
        // with its login button.
        assertTrue(first.isFinishing());
        assertNotNull(host.follow().findViewById(R.id.bt_login));

        // With the settings saved, a second start opens TabActivity directly, and its static
        // instance is the activity being shown.
        Activity second = host.start();
        assertTrue(second instanceof TabActivity);
        assertSame(second, TabActivity.getinstance());
        assertNotNull(second.findViewById(R.id.bt_login));
    }

    @Test
    public void guideSwitchShowsTheGuidePagerBeforeTheSchoolSettings() {
        Config.BOOT_SWITCH = true;
        try {
            Activity welcome = host.launch();
            ViewPager pager = (ViewPager) welcome.findViewById(R.id.vp_viewpager);
            assertTrue(pager.getAdapter() instanceof MyPagerAdapter);
            assertEquals(3, pager.getAdapter().getCount());
            ViewGroup points = (ViewGroup) welcome.findViewById(R.id.ll_points);
            assertEquals(3, points.getChildCount());
            // The highlighted point uses button_wifi_click and the others use button_wifi. Moving
            // the pager to page 1 moves the highlight from point 0 to point 1.
            assertEquals(R.mipmap.button_wifi_click, shadowOf(points.getChildAt(0).getBackground()).getCreatedFromResId());
            pager.setCurrentItem(1);
            assertEquals(R.mipmap.button_wifi, shadowOf(points.getChildAt(0).getBackground()).getCreatedFromResId());
            assertEquals(R.mipmap.button_wifi_click, shadowOf(points.getChildAt(1).getBackground()).getCreatedFromResId());
            host.grantAsked(welcome);
            host.idle(3000);
            assertTrue(host.follow() instanceof HintActivity);
        } finally {
            // The switch is reset in finally, so a failed assertion cannot leave the guide on for
            // other tests.
            Config.BOOT_SWITCH = false;
        }
    }

    @Test
    public void schoolWithoutCampusSavesItsOwnSettings() {
        Activity hint = host.start();
        host.idle(500);
        ((Spinner) hint.findViewById(R.id.sp_School)).setSelection(1);
        // Once the second school is selected and committed, the saved settings carry that school's
        // own address and host, and no Zoon value.
        host.idle(500);
        hint.findViewById(R.id.mSs_Llcommit).performClick();
        assertEquals("示例理工学院", vpnpro().getString("School", null));
        assertNull(vpnpro().getString("Zoon", null));
        assertEquals("127.0.0.3", vpnpro().getString("ServiceIp", null));
        assertEquals("vpn.sample-tech.example", vpnpro().getString("ServiceHost", null));
    }
}
