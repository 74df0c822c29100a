/*
 * Holds one MotionEvent and answers every call by asking it at call time, so no value is ever
 * copied; wrap is the public way in, since the constructor is protected.
 */
package com.lorlelin.boardtabla;

import android.view.MotionEvent;

/**
 * Gives the zoom mode one type for its touch events, handing every call on to the wrapped
 * MotionEvent, pointer indexes included.
 */
public class WrapMotionEvent {
	protected MotionEvent m_meEvent;

	protected WrapMotionEvent(MotionEvent meEvent) {
		m_meEvent = meEvent;
	}

	public static WrapMotionEvent wrap(MotionEvent meEvent) {
		return new WrapMotionEvent(meEvent);
	}

	public int getAction() {
		return m_meEvent.getAction();
	}

	public float getX() {
		return m_meEvent.getX();
	}

	public float getX(int iPointerIndex) {
		return m_meEvent.getX(iPointerIndex);
	}

	public float getY() {
		return m_meEvent.getY();
	}

	public float getY(int iPointerIndex) {
		return m_meEvent.getY(iPointerIndex);
	}
}
