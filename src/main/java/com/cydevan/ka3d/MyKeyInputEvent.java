/*
 * Holds one key code with its pressed or released state.
 */
package com.cydevan.ka3d;

class MyKeyInputEvent
{
    public int m_keyCode;
    public int m_event;
    
	MyKeyInputEvent(int keyCode, int event) 
	{
		m_keyCode = keyCode;
		m_event = event;
	}
}
