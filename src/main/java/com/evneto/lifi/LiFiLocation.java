package com.evneto.lifi;

/**
 * Codes passed to onLocationError; ERROR_NO_TAG means the signal peak was too weak. A failed
 * recorder read passes AudioRecord's negative error code instead.
 */
public interface LiFiLocation {
	static final int ERROR_WRONG_FORMAT	=	1;
	static final int ERROR_NO_TAG			=	2;
	public void onLocationSuccess(String position);
	public void onLocationError(int status);
}
