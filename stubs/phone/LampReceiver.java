package phone;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Stand-in for the LiFi receiver in the headset jack, which turns a lamp's light into an audio
 * tone. It plays a sine at the lamp's frequency, loud enough to pass the library's ±1000 filter,
 * or silence for frequency 0, at the pace of a 44100 Hz recorder. Hand it to
 * ShadowAudioRecord.setSource and AudioRecord.read returns what it plays.
 */
public final class LampReceiver implements ShadowAudioRecord.AudioRecordSource {
	private static final int SAMPLE_RATE = 44100;
	private static final double AMPLITUDE = 10000;

	private volatile int frequency;
	private long played;

	public LampReceiver(int frequency) {
		this.frequency = frequency;
	}

	public void setFrequency(int frequency) {
		this.frequency = frequency;
	}

	@Override
	public synchronized int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts,
			boolean isBlocking) {
		for (int i = 0; i < sizeInShorts; i++, played++) {
			audioData[offsetInShorts + i] =
					(short) Math.round(AMPLITUDE * Math.sin(2 * Math.PI * frequency * played / SAMPLE_RATE));
		}
		try {
			Thread.sleep(sizeInShorts * 1000L / SAMPLE_RATE);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return sizeInShorts;
	}
}
