/*
 * Hides the soft keyboard when a touch is released outside the focused EditText.
 * dispatchTouchEvent checks each ACTION_UP with isOutsideEditText and always passes the event on
 * to the superclass, so the tap still reaches its target.
 */
package com.seltevo.vkeeper;

import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseActivity extends FragmentActivity {
    private final Logger logger = LoggerFactory.getLogger(BaseActivity.class);

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            View v = getCurrentFocus();
            if (isOutsideEditText(v, ev)) {
                InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                manager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Returns true only when the focused view is an EditText and the touch is not strictly within
     * its window bounds. For example, a field at (100,200) sized 300x50 treats (150,220) as
     * inside, so the result is false. A null or non-EditText focus also gives false, so the caller
     * never uses a null view.
     */
    private boolean isOutsideEditText(View v, MotionEvent ev) {
        boolean isOutside = true;
        if (v != null && (v instanceof EditText)) {
            int[] location = new int[]{0, 0};
            v.getLocationInWindow(location);
            int left = location[0], top = location[1], bottom = top + v.getHeight(), right = left + v.getWidth();
            if (ev.getX() > left && ev.getX() < right && ev.getY() > top && ev.getY() < bottom) {
                // click on edittext
                isOutside = false;
            }
        } else {
            isOutside = false;
        }
        return isOutside;
    }
}
