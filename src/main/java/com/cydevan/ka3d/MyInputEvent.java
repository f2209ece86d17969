package com.cydevan.ka3d;

/**
 * One touch sample held until the next frame passes it to nativeInput. m_type is a MotionEvent
 * action code.
 */
class MyInputEvent
{
    public int m_type;
    public float m_x;      // X coordinate
    public float m_y;      // Y coordinate
    public int m_index;    // ID (starting from 0)
    
	MyInputEvent(int type, float x, float y, int index) 
	{
		m_type = type;
		m_x = x;
		m_y = y;
		m_index = index;
	}
}
