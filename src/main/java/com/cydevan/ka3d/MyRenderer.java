/*
 * Drives the native engine from the GL render thread. The first surface size initializes it, and
 * later sizes resize it. Each frame passes the touch and key events queued by the UI thread to
 * native code, then updates the engine. A false result from init or update sets m_exitRequested
 * and finishes the activity, after which frames and resizes do nothing. The other public methods
 * open URLs, report the ringer mode and read bundled assets, trying a zipped copy of a file before
 * the plain one.
 */
package com.cydevan.ka3d;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipInputStream;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class MyRenderer implements GLSurfaceView.Renderer
{
	/**
	 * Receives this renderer, giving native code an object to call back into, plus the absolute
	 * path of the app's files directory.
	 */
	public native boolean nativeInit(MyRenderer appObject, int width, int height, String appDataPath);
	public native void nativeInput(int type, float x, float y, int index);
	public native boolean nativeResize(int width, int height);
	public native boolean nativeUpdate();
    public native void nativeDeinit();
    public native void nativeKeyInput(int keyCode, int event);

    public App m_app;
	public boolean m_exitRequested = false;
    public boolean m_initialized = false;
	public ArrayList<MyInputEvent> m_queue = new ArrayList<MyInputEvent>();
	public ArrayList<MyKeyInputEvent> m_keyQueue = new ArrayList<MyKeyInputEvent>();

	public MyRenderer(Context context) 
	{
		// The context must be the App activity, or this cast throws.
		m_app = (App) context;
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) 
	{
		Log.i("MyRenderer", "onSurfaceCreated");
	}

	public void onSurfaceChanged(GL10 gl, int w, int h) 
	{
		Log.i("MyRenderer", "onSurfaceChanged");
		if (!m_exitRequested) {
	        if (!m_initialized) {
	        	if (!nativeInit(this, w, h, m_app.getFilesDir().getAbsolutePath())) {
	        		Log.i("KA3D", "Exiting because nativeInit returned false");
	        		m_exitRequested = true;
                    m_app.finish();
	        	}
	        	// Set even when init failed; m_exitRequested then keeps onDrawFrame and later
	        	// resizes from calling native code.
	        	m_initialized = true;
	        } else {
	            nativeResize(w, h);
	        }
		}
	}

	public void onDrawFrame(GL10 gl) {
        if (m_initialized && !m_exitRequested)
        {
            // Locks the same list objects the delegators and App lock when adding, so no event
            // slips in mid-drain; touch events reach native code before key events each frame.
            synchronized(m_queue)
            {
                for(int i = 0; i < m_queue.size(); ++i)
                {
                    MyInputEvent event = m_queue.get(i);
                    nativeInput(event.m_type, event.m_x, event.m_y, event.m_index);
                }
                m_queue.clear();
            }

            synchronized(m_keyQueue)
            {
                for(int i = 0; i < m_keyQueue.size(); ++i)
                {
                    MyKeyInputEvent event = m_keyQueue.get(i);
                    nativeKeyInput(event.m_keyCode, event.m_event);
                }
                m_keyQueue.clear();
            }

            if (!nativeUpdate()) {
            	Log.i("KA3D", "Exiting because nativeUpdate returned false");
            	m_exitRequested = true;
                m_app.finish();
            }
        }
    }

    public void deinit() {
        // Cleared before the native teardown so onDrawFrame stops calling into native code.
        m_initialized = false;

        nativeDeinit();
        m_app.finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

	public void openURL (String url)
	{
		Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		m_app.startActivity(myIntent);
	}

	public boolean isSilentProfile()
	{
		AudioManager am = (AudioManager)m_app.getSystemService(Context.AUDIO_SERVICE);
		// True for both silent and vibrate modes, since only RINGER_MODE_NORMAL counts as not
		// silent.
		return am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL;	 
	}

	public byte[] readFile(String filename)
	{
		byte[] buffer = null;

		// Try to add .zip at the end of filename
		String filenameCompressed = filename;
		// For a name shorter than four characters the start offset is negative, so regionMatches
		// returns false and .zip is appended; for example 'a.bin' becomes 'a.bin.zip', while
		// 'a.zip' stays as it is.
		if(!filename.regionMatches(filename.length() - 4, ".zip", 0, 4))
			filenameCompressed = filename + ".zip";

		try {
			buffer = readFileCompressed(filenameCompressed);
		} catch (IOException e) {
			try {
				// Any IOException from the zipped attempt, including a missing asset, falls back
				// to the plain name; if that also fails, the caller gets null.
				buffer = readFileUncompressed(filename);
			} catch (IOException e2) {
				buffer = null;
			}
		}

		return buffer;
	}

	public byte[] readFileCompressed(String filename) throws IOException
	{
		ZipInputStream zip = new ZipInputStream(m_app.getAssets().open(filename));
		try {
			// Only the archive's first entry is read.
			zip.getNextEntry();
			ByteArrayOutputStream baos = new ByteArrayOutputStream(1024*1024);
			
			// Copies in 512 KiB chunks into an output buffer that starts at 1 MiB and grows as
			// needed.
			byte[] inbuf = new byte[512*1024];
			int len = 0;
			while((len = zip.read(inbuf, 0, inbuf.length)) != -1) {
				baos.write(inbuf, 0, len);
			}
			
			return baos.toByteArray();
		} finally {
			zip.close();
		}
	}
	
	public byte[] readFileUncompressed(String filename) throws IOException
	{
		InputStream is = m_app.getAssets().open(filename);
		try {
			// An asset stream's available() is the asset's remaining length; one read may return less.
			byte[] data = new byte[is.available()];
			new DataInputStream(is).readFully(data);
			return data;
		} finally {
			is.close();
		}
	}

	public InputStream openFile(String filename)
	{
		InputStream stream = null;

		try {
			// The result is null when the asset can't be opened; otherwise the caller owns the
			// stream and must close it.
			stream = m_app.getAssets().open(filename);
		} catch (IOException e) {}

		return stream;
	}
}
