package com.zalrinia.meikoidate.utilities;

import android.view.MotionEvent;

/**
 * Watches a view for horizontal flicks. A move of more than xThreshold pixels that drifts less
 * than yThreshold vertically calls getFlick(0) when the finger goes left (next image) and
 * getFlick(1) when it goes right (previous image).
 */
public abstract class FlickCheck {

    private float downX;
    private float downY;

    public FlickCheck(android.view.View view, float xThreshold, float yThreshold) {
        view.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX();
                    downY = event.getY();
                    break;
                case MotionEvent.ACTION_UP:
                    float dx = event.getX() - downX;
                    if (Math.abs(event.getY() - downY) < yThreshold) {
                        if (dx < -xThreshold) {
                            getFlick(0);
                        } else if (dx > xThreshold) {
                            getFlick(1);
                        }
                    }
                    break;
            }
            return true;
        });
    }

    public abstract void getFlick(int num);
}
