/*
 * Tests GeoAudioAnalysis under Robolectric: its recorder reads a LampReceiver tone through a
 * wrapping source, readings reach the listener on the main looper, and headset changes reach
 * jackEvents. The wrapping source notes each reading thread, can shorten reads to mostRead samples
 * and flags a read that ends after clearPosition, so tests can count threads, force partial reads
 * and check that release waits for the reader. Phone.runUntil idles the main looper, so callbacks
 * arrive only while it runs.
 */
package com.evneto.lifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import I.I_2;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioRecord;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import phone.LampReceiver;
import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class GeoAudioAnalysisTest {
	/** A table frequency: the band 106 of a 1024-sample FFT at 44100 Hz. */
	private static final int LAMP = 4565;

	private final Application phone = RuntimeEnvironment.getApplication();
	private final LampReceiver receiver = new LampReceiver(0);
	/** The threads that read the recorder; a read gives at most mostRead samples. */
	private final Set<Thread> readers = ConcurrentHashMap.newKeySet();
	/**
	 * With 1024, one read fills a whole 1024-sample window.
	 */
	private int mostRead = 1024;
	/** Set when a read ends after clearPosition has released the recorder. */
	private volatile boolean readAfterRelease;
	private final List<Integer> jackEvents = new ArrayList<>();
	private final List<String> tags = new ArrayList<>();
	private final List<Integer> errors = new ArrayList<>();
	private final LiFiLocation listener = new LiFiLocation() {
		@Override
		public void onLocationSuccess(String position) {
			tags.add(position);
		}

		@Override
		public void onLocationError(int status) {
			errors.add(status);
		}
	};
	private GeoAudioAnalysis analysis;

	@Before
	public void setUp() {
		Phone.answerAudioService(phone);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				readers.add(Thread.currentThread());
				int read = receiver.readInShortArray(data, offset, Math.min(size, mostRead), blocking);
				// Or-assigned so that one late read keeps the flag set.
				readAfterRelease |= analysis.audioRecorder == null;
				return read;
			}
		});
		// Built after the source is set, so its recorder reads this source; the constructor
		// reports the jack state at once.
		analysis = new GeoAudioAnalysis(jackEvents::add, phone);
	}

	@After
	public void tearDown() {
		analysis.clearPosition();
	}

	@Test
	public void constructionReportsAbsentHeadsetAndRegisters() {
		assertEquals(List.of(JackStatus.JACK_ABSENCE), jackEvents);
		assertEquals(1, shadowOf(phone).getRegisteredReceivers().size());

		jackEvents.clear();
		((AudioManager) phone.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
		new GeoAudioAnalysis(jackEvents::add, phone).clearPosition();
		assertTrue(jackEvents.isEmpty());
	}

	@Test
	public void headsetBroadcastReportsPlugState() throws Exception {
		jackEvents.clear();
		phone.sendBroadcast(new Intent(I_2.I(3600)).putExtra(I_2.I(3635), 1));
		phone.sendBroadcast(new Intent(I_2.I(3600)).putExtra(I_2.I(3635), 0));
		// A broadcast without the extra reports nothing; runUntil with a false condition only
		// idles the looper for 100 ms.
		phone.sendBroadcast(new Intent(I_2.I(3600)));
		Phone.runUntil(() -> false, 100);
		assertEquals(List.of(JackStatus.JACK_PLUGGED, JackStatus.JACK_UNPLUGGED), jackEvents);
	}

	@Test
	public void watchReportsTheTagOfTheToneToTheLatestListener() throws Exception {
		String tag = new DataProcess().process(LAMP);
		// The tone's tag differs from the one frequency 0 gives, so a match cannot come from the
		// default.
		assertNotEquals(new DataProcess().process(0), tag);
		receiver.setFrequency(LAMP);
		analysis.watchPosition(listener);
		Phone.runUntil(() -> tags.size() >= 2, 5000);
		assertEquals(List.of(tag, tag), tags.subList(0, 2));

		List<String> swapped = new ArrayList<>();
		analysis.watchPosition(new LiFiLocation() {
			@Override
			public void onLocationSuccess(String position) {
				swapped.add(position);
			}

			@Override
			public void onLocationError(int status) {
			}
		});
		// The first listener gets nothing more once the second watch has replaced it.
		int heard = tags.size();
		Phone.runUntil(() -> swapped.size() >= 2, 5000);
		assertEquals(tag, swapped.get(0));
		assertEquals(heard, tags.size());
	}

	@Test
	public void watchAddsUpShortReads() throws Exception {
		// 1000 samples per read is short of the 1024-sample window, so the analysis must join
		// reads to fill it.
		mostRead = 1000;
		receiver.setFrequency(LAMP);
		analysis.watchPosition(listener);
		Phone.runUntil(() -> tags.size() >= 2, 5000);
		String tag = new DataProcess().process(LAMP);
		assertEquals(List.of(tag, tag), tags.subList(0, 2));
	}

	@Test
	public void watchReportsAFailedRecorderOnceAndStops() throws Exception {
		// A released recorder makes the read fail; exactly one error arrives within 300 ms, so the
		// watch stops after it.
		analysis.audioRecorder.release();
		analysis.watchPosition(listener);
		Phone.runUntil(() -> false, 300);
		assertEquals(List.of(AudioRecord.ERROR_INVALID_OPERATION), errors);
	}

	@Test
	public void watchReportsNoTagForSilenceAndDropsLowTones() throws Exception {
		analysis.watchPosition(listener);
		Phone.runUntil(() -> errors.size() >= 2, 5000);
		assertEquals(List.of(LiFiLocation.ERROR_NO_TAG, LiFiLocation.ERROR_NO_TAG), errors.subList(0, 2));

		// 11 × 44100 / 1024 = 473.7, rounded to 474, the centre of band 11; the first 200 ms may
		// still report silence, so errors are cleared before the 300 ms check.
		receiver.setFrequency(Math.round(11 * 44100f / 1024)); // 474 Hz
		Phone.runUntil(() -> false, 200);
		errors.clear();
		Phone.runUntil(() -> false, 300);
		assertTrue(errors.isEmpty());
		assertTrue(tags.isEmpty());
	}

	@Test
	public void currentPositionReportsOneReading() throws Exception {
		receiver.setFrequency(LAMP);
		analysis.getCurrentPosition(listener);
		// Waits for the reading, then 200 ms more to show no second one comes.
		Phone.runUntil(() -> !tags.isEmpty(), 5000);
		Phone.runUntil(() -> false, 200);
		assertEquals(List.of(new DataProcess().process(LAMP)), tags);

		// A watch starts after the reading; a reading asked for while it runs starts no thread.
		analysis.watchPosition(listener);
		Phone.runUntil(() -> tags.size() >= 3, 5000);
		assertTrue(tags.size() >= 3);
		analysis.getCurrentPosition(listener);
		Phone.runUntil(() -> false, 200);
		// Two threads in all: one for the single reading and one for the watch.
		assertEquals(2, readers.size());
	}

	@Test
	public void clearStopsRecorderReceiverAndReports() throws Exception {
		// Kept, since clearPosition nulls the field.
		AudioRecord recorder = analysis.audioRecorder;
		receiver.setFrequency(LAMP);
		analysis.watchPosition(listener);
		Phone.runUntil(() -> !tags.isEmpty(), 5000);

		analysis.clearPosition();
		assertNull(analysis.audioRecorder);
		assertEquals(AudioRecord.RECORDSTATE_STOPPED, recorder.getRecordingState());
		assertEquals(AudioRecord.STATE_UNINITIALIZED, recorder.getState());
		assertTrue(shadowOf(phone).getRegisteredReceivers().isEmpty());
		Phone.runUntil(() -> false, 100);
		// No read ends after release, and no tag arrives later.
		assertFalse(readAfterRelease);
		int heard = tags.size();
		Phone.runUntil(() -> false, 200);
		assertEquals(heard, tags.size());

		analysis.clearPosition();
	}
}
