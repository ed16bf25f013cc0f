/*
 * Listener interface that receives headset jack states as one of three integer codes.
 */
package com.evneto.lifi;

public interface JackStatus {
	static final int JACK_ABSENCE	=	3;
	static final int JACK_UNPLUGGED	=	2;
	static final int JACK_PLUGGED	=	1;
	
	public void onJackEvent(int status);
}
