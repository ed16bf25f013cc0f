package com.evneto.lifi;

import I.I_2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import ddf.minim.analysis.FFT;

import java.util.ArrayList;
import java.util.Timer;

public class GeoAudioAnalysis extends LiFiSensor implements Runnable {
	LiFiLocation 	mLocation;
	JackStatus		mJack;
	private Context	mContext;
	private boolean flag_receiver_register;
	
	private boolean	start_stop_flag;
	private int 	start_stop;
	private int 	start_end_index;
	private int		freq_instance;	
	private long[]	mfreq1;
	private long[]	mfreq2;
	private int 	freq_index;
	private float 	frequency;
	private ArrayList mfreq_fft_seq;

	private int		index;	
	private int		mAccuracy;
	
	private short[] buffer;
	private float[] fft_samples;
	private volatile boolean thread_running;
	private boolean get_one_time;
	
	private FFT 	fft;
	private Thread geoLocationThread;
	private Timer	mTimer;
	private Timer	getPositionTimer;
	private Message message;
	private AudioManager mAudioManager;
	DataProcess data_process;
	
	private JackStatusReceiver myReceiver;

	private final int threshold_positive = 1000;
	private final int	threshold_negative = -1000;
	
	public GeoAudioAnalysis(JackStatus mJack, Context context) {
		super();
		super.LiFiSensor();
		
		mAccuracy 	= 	1024;
		index		=	0;
				
		freq_index		=	0;
		start_end_index	=	0;
		
		start_stop		= 	0;
		start_stop_flag	=	false;
		
		flag_receiver_register	=	false;
		
		/* store the jack listener and the context */
		this.mJack 		= 	mJack;
		this.mContext 	=	context;
		
		data_process	= new DataProcess();
		mfreq_fft_seq	= new ArrayList();
		mfreq1			= new long[2];
		mfreq2			= new long[2];
		
		/* setup the audio manager */
		mAudioManager = (AudioManager)mContext.getSystemService(I_2.I(3641));
		// Absence is reported to the listener during construction, before the caller gets the
		// object.
		JackDetect(mAudioManager, mJack);
		
		/* receiver */
		myReceiver = new JackStatusReceiver();
		// The receiver stays registered until clearPosition.
		JackRegister(myReceiver);
	}

	/**
	 * Reports JACK_ABSENCE when no wired headset is connected.
	 * @param audioManager the audio manager used to query the headset state
	 */
	private void JackDetect(AudioManager audioManager, JackStatus mJack) {
		if(!audioManager.isWiredHeadsetOn()) {
			mJack.onJackEvent(JackStatus.JACK_ABSENCE);
		}
	}
	
	/*
	 * Receives the headset plug broadcast and forwards the new state
	 * to the JackStatus listener given by the client.
	 */
	class JackStatusReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(I_2.I(3600))) {
				// An extra of 0 or 1 is forwarded; a missing extra reads as -1 and is ignored.
				switch(intent.getIntExtra(I_2.I(3635), -1)) {
					case 0:
						mJack.onJackEvent(JackStatus.JACK_UNPLUGGED);
						break;
					case 1:
						mJack.onJackEvent(JackStatus.JACK_PLUGGED);
						break;
					default:
						break;
				}
			}
		}
	}
	
	/**
	 * register the broadcast to get the headphone state
	 * @param receiver the receiver to register
	 */
	private void JackRegister(JackStatusReceiver receiver) {
		IntentFilter mFilter = new IntentFilter(I_2.I(3600));
		mContext.registerReceiver(receiver, mFilter);
		flag_receiver_register	=	true;
	}
	
	/**
	 * Clips the samples to three levels: values strictly between the thresholds
	 * (and zeros) become 0, values beyond a threshold become -1000 or 1000.
	 * @param buffer the samples, filtered in place
	 * @return the filtered samples
	 */
	private short[] bufferFilter(short[] buffer) {
		/* first, filter out the value between thres_neg and thres_pos and also zeros*/
		/* Second, clip the values beyond the thresholds to thres_neg and thres_pos*/
		for(int i = 0; i < buffer.length; i++) {
			if(buffer[i] < 0 && buffer[i] > threshold_negative) {
				buffer[i] =	0;	
			}else if(buffer[i] <= threshold_negative) {
				buffer[i] = -threshold_positive;
			}else if(buffer[i] > 0 && buffer[i] < threshold_positive){
				buffer[i] =	0;
			}else if(buffer[i] == 0){
				buffer[i] =	0;
			}else{
				buffer[i] =	threshold_positive;
			}
		}
		return buffer;
	}

	/*
	 * Use FFT to get the frequency
	 */
	private void getFreqByFFT(FFT fft, short[] buffer) {
		float	maxIntensity				=	0;
		// Results go through mHandler, so listener callbacks run on the handler's thread, not the
		// worker thread.
		message							=	new Message();
		Bundle bundle 					= 	new Bundle();
		// A failed read (a recorder that could not start, or has died) ends the watch and reaches
		// the listener with AudioRecord's error code.
		if(bufferReadResult < 0) {
			thread_running = false;
			bundle.putInt(I_2.I(3570), bufferReadResult);
			message.setData(bundle);
			message.what = -1;
			mHandler.sendMessage(message);
			return;
		}
		// Short reads add up in the same block, as run asks only for the room left in it.
		if(index == 0) {
			fft_samples = new float[mAccuracy];
		}
		for (int i = index; i < (index + bufferReadResult); i++) {
			fft_samples[i] = buffer[i - index] / (float) Short.MAX_VALUE;	
		}
		
		index += bufferReadResult;
		// Apply a raised-cosine taper around the block centre, from 1.0 at index 512 down to 0 at
		// both ends, to reduce spectral leakage.
		if (index == mAccuracy) {
			index = 0;	
			for (int i = 0; i < (mAccuracy / 2); i++) {
				float multiplier = (float) (0.5 * (1 + Math.cos(Math.PI * i
						/ (mAccuracy / 2))));
				if (i > (mAccuracy / 2))
					multiplier = 0;
				fft_samples[i + (mAccuracy / 2)] *= multiplier;
				fft_samples[(mAccuracy / 2) - i] *= multiplier;
			}
		}else {
			return;
		}
		fft_samples[0] = 0;
		fft.forward(fft_samples);

		int maxFreqIdx = 0;
		for (int i = 0; i < fft.specSize(); i++) {
			if (fft.getBand(i) > maxIntensity) {	
				maxIntensity = fft.getBand(i);
				maxFreqIdx = i;
			}
		}	
		/* convert the band index to Hz at the 44100 Hz sample rate */
		int freq = Math.round(maxFreqIdx*((float)sampleRate/mAccuracy));
	
		// A peak magnitude below 1.0 counts as no tag present; peaks at or below 500 Hz are
		// dropped silently.
		if(maxIntensity < 1.0D){
			bundle.putInt(I_2.I(3570), LiFiLocation.ERROR_NO_TAG);
			message.setData(bundle);
			message.what = -1;
			mHandler.sendMessage(message);
			return;
		}
		Log.d(I_2.I(3580),String.valueOf(freq));
		if(freq > 500) {
			/* do the parse after call this*/	
			bundle.putInt(I_2.I(3592), freq);
			message.setData(bundle);
			message.what = 1;
			mHandler.sendMessage(message);
		}
	}

	/**
	 * Repeated calls while a thread runs only swap the listener and keep it running.
	 */
	public final void watchPosition(LiFiLocation listener) {
		mLocation		=	listener;
		get_one_time	=	false;
		thread_running	=	true;
		if(geoLocationThread == null || !geoLocationThread.isAlive()) {
			geoLocationThread = new Thread(this);
			geoLocationThread.start();
		}
	}
	
	/**
	 * Like watchPosition, a call while a thread runs only swaps the listener; a new thread, for one
	 * reading, starts only when none runs.
	 */
	public final void getCurrentPosition(LiFiLocation listener) {
		mLocation		=	listener;
		get_one_time	=	true;
		thread_running	=	true;
		if(geoLocationThread == null || !geoLocationThread.isAlive()) {
			geoLocationThread = new Thread(this);
			geoLocationThread.start();
		}
	}

	/**
	 * Stops the thread and waits for it, then releases the recorder and unregisters the receiver;
	 * the flag check keeps a second call from unregistering twice.
	 */
	public final void clearPosition() {
		thread_running	=	false;
		if(geoLocationThread != null) {
			geoLocationThread.interrupt();
			try {
				geoLocationThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			geoLocationThread  =	null;
		}
		super.stopSensor();
		if(flag_receiver_register) {
			mContext.unregisterReceiver(myReceiver);	
			flag_receiver_register	=	false;
		}
	}

	@Override
	public final void run() {
		// The loop stops once clearPosition, or a failed read, clears thread_running.
		if(!get_one_time) {
			while(thread_running) {
				/*
				 * this acts like a start() after stop
				 */
				super.setAccuracy(mAccuracy - index);
				super.startSensor();
				buffer	=	super.getSamples();
				fft	   =	new FFT(mAccuracy, sampleRate);
				buffer	=	bufferFilter(buffer);
				getFreqByFFT(fft,buffer);
			}
			return;
		}
		/* single measurement, without filtering */
		if(thread_running) {
			super.setAccuracy(mAccuracy - index);
			super.startSensor();
			buffer	=	super.getSamples();
			fft	   =	new FFT(mAccuracy, sampleRate);
			getFreqByFFT(fft,buffer);
		}
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that creates this object.
	 */
	private Handler mHandler  = 	new Handler(){
		@Override
		public void handleMessage(Message message){
			Bundle bundle = message.getData();

			switch(message.what){
				case -1:
					mLocation.onLocationError(bundle.getInt(I_2.I(3570)));
					break;
				case 1:
					mLocation.onLocationSuccess(data_process.process(bundle.getInt(I_2.I(3592))));
					break;
				default:
					break;
			}
			super.handleMessage(message);
		}
	};
}
