/*
 * Base for touch handlers: subclasses report whether they can handle input and then process each
 * MotionEvent.
 */
package com.dratefen.app.azulao;

import android.view.MotionEvent;

public abstract class TouchHandler {
    TouchListener touchListener;

    public abstract boolean canHandle();

    public abstract boolean handleTouch(final MotionEvent event);
}
