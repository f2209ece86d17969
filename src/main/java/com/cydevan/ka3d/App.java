/*
 * Hosts the native engine in one activity. It loads the native library, shows a MySurfaceView, and
 * adds key presses to the renderer's key queue for the render thread to drain. A dim-screen wake
 * lock is held from onResume to onPause, and on pause the renderer's deinit is queued onto the
 * view's thread.
 */
package com.cydevan.ka3d;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;

public class App extends Activity
{

	private static App sm_instance;
	private MySurfaceView m_GLView;
	private PowerManager.WakeLock m_wakeLock;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before anything else and never cleared, so getInstance keeps returning the last
		// created activity even after it is destroyed.
		sm_instance = this;
		super.onCreate(savedInstanceState);
		// Loaded before the view and its renderer exist, so their native calls have code to bind
		// to.
		System.loadLibrary(getString(R.string.library_name));
		
		m_GLView = new MySurfaceView(this);
		setContentView(m_GLView);

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		m_wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "KA3D");
	}
	
    @Override 
    protected void onPause() {
    	Log.i("App", "onPause");
        super.onPause();
        m_GLView.onPause();
		// Runs deinit on the view's queued-event thread; deinit finishes the activity and kills
		// the process.
		m_GLView.queueEvent(new Runnable() { public void run() {
			m_GLView.mRenderer.deinit();
		} } );
		m_wakeLock.release();
    }
    
	@Override 
    protected void onResume() {
    	Log.i("App", "onResume");
        super.onResume();
        
        try {
        	// A failed acquire is only logged, so resuming still goes on.
        	m_wakeLock.acquire();
        } catch (RuntimeException e) {
        	Log.i("App", "m_wakeLock.acquire()", e);
        }
        
        m_GLView.onResume();
    }
	
	@Override 
    protected void onStop() {
    	Log.i("App", "onStop");
        super.onStop();
    }
    
	@Override 
    protected void onDestroy() {
    	Log.i("App", "onDestroy");
        super.onDestroy();
    }
    
	// Key events are passed to native code as 1 = pressed, 0 = released.
	public boolean onKeyDown(int keyCode, final KeyEvent event) {
		// Only the first press of a held key is queued, because auto-repeats have a nonzero repeat
		// count.
		if ((m_GLView != null) && (m_GLView.mRenderer != null) && (event.getRepeatCount() == 0)) {
			synchronized (m_GLView.mRenderer.m_keyQueue) {
				m_GLView.mRenderer.m_keyQueue.add(new MyKeyInputEvent(keyCode, 1));
			}
	        try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Returning true for Back and Menu marks them handled, so the activity's default handling
		// for them is skipped.
		return (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU);
   	}
	
	public boolean onKeyUp(int keyCode, final KeyEvent event) {
		if ((m_GLView != null) && (m_GLView.mRenderer != null) && (event.getRepeatCount() == 0)) {
			synchronized (m_GLView.mRenderer.m_keyQueue) {
				m_GLView.mRenderer.m_keyQueue.add(new MyKeyInputEvent(keyCode, 0));
			}
	        try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU);
   	}
    
    public static App getInstance() {
    	return sm_instance;
    }
}
