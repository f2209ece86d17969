/*
 * Creates a renderer, installs it with setRenderer, and picks a multi- or single-touch delegator
 * once, from the device's features, at construction. Every touch then goes straight to that
 * delegator.
 */
package com.cydevan.ka3d;

import android.content.Context;
import android.content.pm.PackageManager;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

/**
 * The GL view that App shows. Its touches go to the delegator that fits the device.
 */
class MySurfaceView extends GLSurfaceView
{
	public MyRenderer mRenderer;
	private InputDelegator m_inputDelegator;

	public MySurfaceView(Context context) {
		super(context);
		mRenderer = new MyRenderer(context);
		setRenderer(mRenderer);

		if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH)) {
			m_inputDelegator = new MultiTouchInputDelegator(mRenderer);
		} else {
			m_inputDelegator = new SingleTouchInputDelegator(mRenderer);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The delegator's result tells Android whether the touch was consumed.
		return m_inputDelegator.onTouchEvent(event);
	}
}
