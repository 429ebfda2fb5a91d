/*
 * Relative layout with empty pause, resume, exit and back-press hooks that subclasses can override
 * to react to those events.
 */
package com;

import android.content.Context;
import android.widget.RelativeLayout;

public class BaseLayout extends RelativeLayout {
    public BaseLayout(Context context) {
        super(context);
    }

    public void pauseLayout() {
    }

    public void resumeLayout() {
    }

    public void exitLayout() {
    }

    public void backPressed() {
    }
}
