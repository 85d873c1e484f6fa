/*
 * ViewPager that overrides touch dispatch to jump straight from the first page to the second when
 * a touch lands near the right edge.
 */
package com.zalmefen.tabs;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPagerSwapable extends ViewPager {

    public CustomViewPagerSwapable(Context context) {
        super(context);
    }

    public CustomViewPagerSwapable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean returnValue = true;
        // a touch on the right 15% of the first page moves to the second page
        if(getCurrentItem() == 0 && ev.getX() > ((getWidth() / 100.0) * 85)) {
            setCurrentItem(1);
            // The event is not passed to super, so the pager does not process this touch itself.
            returnValue = false;
        } else {
            returnValue=super.dispatchTouchEvent(ev);
        }
        return returnValue;
    }
}
