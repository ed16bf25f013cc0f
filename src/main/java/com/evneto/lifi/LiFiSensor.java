/*
 * Wraps one AudioRecord that captures 44100 Hz mono 16-bit PCM for subclasses. The LiFiSensor
 * method builds the recorder with the minimum buffer size. A caller then sets accuracy and starts
 * recording. Each getSamples call reads that many samples into a fresh buffer. stopSensor releases
 * the recorder.
 */
package com.evneto.lifi;

import I.I_2;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

public abstract class LiFiSensor {
	protected static final int 	sampleRate 		=	44100;
    protected static final int 	channelConfig 	= 	AudioFormat.CHANNEL_IN_MONO;
    protected static final int 	audioFormat  	= 	AudioFormat.ENCODING_PCM_16BIT;
	
	protected AudioRecord 	audioRecorder;
	
	protected short[]		buffer;
	protected int			accuracy;
	protected int			bufferSize;
	/**
	 * Sample count from the last read, or AudioRecord's negative error code; it keeps its old
	 * value when the recorder is null.
	 */
	protected int			bufferReadResult;
	
	protected final void LiFiSensor() {
		bufferSize 		= AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);

		audioRecorder 	= new AudioRecord(MediaRecorder.AudioSource.DEFAULT, 
						  sampleRate, 
						  channelConfig, 
						  audioFormat,
						  bufferSize);
	}
	
	protected final float[] getIntensity(short[] buffer) {
		// The buffer must hold at least accuracy samples, or indexing throws.
		float[] intensity = new float[accuracy];
		for(int i = 0; i < accuracy; i++) {
			intensity[i]	= buffer[i];
		}
		return intensity;
	}
	
	protected final void setAccuracy(int accuracy) {
		this.accuracy	=	accuracy;
	}
		
	protected final short[] getSamples() {
		buffer =	new short[accuracy];
		
		if(audioRecorder != null) {
			// A short read leaves the tail of the new buffer at zero.
			bufferReadResult = audioRecorder.read(buffer, 0, accuracy);	
		}
		return buffer;
	}
	
	protected final void startSensor() {
		try {
			audioRecorder.startRecording();
		}catch (IllegalStateException e) {
			Log.e(I_2.I(13), 
				e.toString());	
		}
	}
	
	/**
	 * After release the recorder is null, so it cannot be started again, and a second call does
	 * nothing.
	 */
	protected final void stopSensor() {
		if(audioRecorder == null) return;
		try {
			audioRecorder.stop();
			audioRecorder.release();
			audioRecorder	= null;
		}catch (IllegalStateException e) {
			Log.e(I_2.I(1), 
				e.toString());	
		}
	}

}
