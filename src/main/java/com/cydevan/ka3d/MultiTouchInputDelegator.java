/*
 * Turns each touch event into MyInputEvent records on the renderer's shared queue, sleeping one
 * millisecond after each. A move is queued once per pointer, while a down or up is queued only for
 * its own pointer.
 */
package com.cydevan.ka3d;

import android.util.Log;
import android.view.MotionEvent;

public class MultiTouchInputDelegator extends InputDelegator {

	public MultiTouchInputDelegator(MyRenderer renderer) {
		super(renderer);
		Log.i("KA3D", "Creating MultiTouchInputDelegator");
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		final int action = event.getAction();
		int actionType = action & MotionEvent.ACTION_MASK;
		// For example, a second finger landing gives ACTION_POINTER_DOWN with index 1, so only
		// pointer 1 is queued, as ACTION_DOWN.
		int actionIndex = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;

		for (int i = 0; i < event.getPointerCount(); i++) {
			int pointerId = event.getPointerId(i);
			float x = event.getX(i);
			float y = event.getY(i);
			
			if (actionType == MotionEvent.ACTION_POINTER_DOWN) {
				actionType = MotionEvent.ACTION_DOWN;
			} else if (actionType == MotionEvent.ACTION_POINTER_UP) {
				actionType = MotionEvent.ACTION_UP;
			}

			// Down and up actions are only reported for the pointer they belong to.
			if (i != actionIndex && (actionType == MotionEvent.ACTION_DOWN || actionType == MotionEvent.ACTION_UP)) {
				continue;
			}
			
			synchronized (m_renderer.m_queue) {
				m_renderer.m_queue.add(new MyInputEvent(actionType, x, y, pointerId));
			}
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		return true;

	}
}
