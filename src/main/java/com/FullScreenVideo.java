/*
 * Video view that always measures to the fixed size in XHZ.DEV_WIDTH and XHZ.DEV_HEIGHT, rounded
 * to whole pixels, and remembers a start offset in milliseconds. Pausing stores the current
 * position as that offset, so a later prepare, as done in FullScreenVideoAdapter, seeks back to
 * it; starting clears the logicPause flag.
 */
package com;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.VideoView;

@SuppressLint("ViewConstructor")
public class FullScreenVideo extends VideoView {
    int startMilliSec;
    boolean logicPause = false;

    public FullScreenVideo(Context context, int startMilliSec) {
        super(context);
        this.startMilliSec = startMilliSec;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(Math.round(XHZ.DEV_WIDTH), Math.round(XHZ.DEV_HEIGHT));
    }

    /**
     * The logic argument stays in logicPause until start() resets it to false.
     */
    public void pause(boolean logic) {
        logicPause = logic;
        startMilliSec = getCurrentPosition();
        pause();
    }

    @Override
    public void start() {
        logicPause = false;
        super.start();
    }

    public int getStartMilliSec() {
        return startMilliSec;
    }

    public void setStartMilliSec(int startMilliSec) {
        this.startMilliSec = startMilliSec;
    }

    public boolean isLogicPause() {
        return logicPause;
    }

    public void setLogicPause(boolean logicPause) {
        this.logicPause = logicPause;
    }
}
