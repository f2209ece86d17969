/*
 * Base of the touch handlers: each subclass keeps the renderer given at construction and turns
 * MotionEvents into input for it.
 */
package com.cydevan.ka3d;

import android.view.MotionEvent;

/**
 * Turns the view's touch events into MyInputEvents on the renderer's queue.
 */
public abstract class InputDelegator {

	protected MyRenderer m_renderer;

	public InputDelegator(MyRenderer renderer) {
		m_renderer = renderer;
	}

	public abstract boolean onTouchEvent(MotionEvent event);
}
