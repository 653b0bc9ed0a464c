// Stand-in for com.wang.avi.AVLoadingIndicatorView (AVLoadingIndicatorView library):
// a plain View, enough for the field type the app declares.
package com.wang.avi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws nothing, whereas the real view animates.
 */
public class AVLoadingIndicatorView extends View {

    public AVLoadingIndicatorView(Context context) {
        super(context);
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
