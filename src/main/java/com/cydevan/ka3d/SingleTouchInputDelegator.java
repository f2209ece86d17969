/*
 * Queues each touch event as a single MyInputEvent for pointer 0 at the primary pointer's
 * position. It then sleeps the UI thread for one millisecond and reports the event handled.
 */
package com.cydevan.ka3d;

import android.util.Log;
import android.view.MotionEvent;

public class SingleTouchInputDelegator extends InputDelegator {

	public SingleTouchInputDelegator(MyRenderer renderer) {
		super(renderer);
		Log.i("KA3D", "Creating SingleTouchInputDelegator");
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		int actionType = action & MotionEvent.ACTION_MASK;
		float x = event.getX();
		float y = event.getY();
		int pointerId = 0;

		synchronized (m_renderer.m_queue) {
			m_renderer.m_queue.add(new MyInputEvent(actionType, x, y, pointerId));
		}

		try {
			Thread.sleep(1);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return true;
	}
	
	
}
