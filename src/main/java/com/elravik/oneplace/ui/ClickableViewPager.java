/*
 * Lets a listener observe every touch that reaches this pager, including touches a child page
 * would otherwise consume. The listener given to setOnTouchListener is also called from
 * onInterceptTouchEvent, and its result is ignored there, so paging still follows normal ViewPager
 * interception.
 */
package com.elravik.oneplace.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class ClickableViewPager extends ViewPager {
    private OnTouchListener mOnTouchListener;

    public ClickableViewPager(Context context) {
        super(context);
    }

    public ClickableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mOnTouchListener != null) {
            mOnTouchListener.onTouch(this, ev);
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public void setOnTouchListener(OnTouchListener l) {
        super.setOnTouchListener(l);
        // This reference is what onInterceptTouchEvent calls. The super call keeps the standard
        // View touch listener wiring as well.
        mOnTouchListener = l;
    }
}
