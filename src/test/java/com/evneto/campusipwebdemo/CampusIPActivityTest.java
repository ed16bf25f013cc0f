/*
 * Drives CampusIPActivity under Robolectric with a LampReceiver feeding its audio recorder, and
 * checks the start screen, the page each tag opens, what leaving does and that rotation keeps the
 * activity. Each test gets a fresh activity from start(), and stopWatch() ends any watch left
 * running. Tags go straight into activity.position, so page choice is tested without audio.
 */
package com.evneto.campusipwebdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import I.I_2;
import android.app.Application;
import android.content.res.Configuration;
import android.view.View;
import android.webkit.WebSettings;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;
import phone.LampReceiver;
import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class CampusIPActivityTest {
	/**
	 * The page the tag "0xd9d8" opens.
	 */
	private static final String LYCEE = "http://lycee.example/les-bacs-professionnels/bac-professionnel-sen/champ-telecom-reseau/essai-17020.htm";
	private static final String OTHER = "http://www.premiersplans.org/";

	private final Application phone = RuntimeEnvironment.getApplication();
	/**
	 * Starts at frequency 0, so the recorder hears silence until a test sets a tone.
	 */
	private final LampReceiver receiver = new LampReceiver(0);
	private ActivityController<CampusIPActivity> controller;
	private CampusIPActivity activity;

	@Before
	public void start() {
		// Both come before setup(), since the activity already registers a receiver and reads
		// audio while it is set up.
		Phone.answerAudioService(phone);
		ShadowAudioRecord.setSource(receiver);
		controller = Robolectric.buildActivity(CampusIPActivity.class).setup();
		activity = controller.get();
	}

	@After
	public void stopWatch() {
		// location is null once the activity has been left, as
		// leavingClearsTheWatchOnceAndFinishes asserts.
		if (activity.location != null) activity.location.clearPosition();
	}

	@Test
	public void startShowsFrontImageAndWatches() throws Exception {
		assertEquals(View.VISIBLE, activity.campusIP_front.getVisibility());
		assertEquals(R.drawable.front, shadowOf(activity.campusIP_front.getDrawable()).getCreatedFromResId());
		assertEquals(View.INVISIBLE, activity.campusIP_web.getVisibility());
		assertTrue(activity.campusIP_web.getSettings().getJavaScriptEnabled());
		assertEquals(WebSettings.LOAD_NO_CACHE, activity.campusIP_web.getSettings().getCacheMode());
		assertEquals(1, shadowOf(phone).getRegisteredReceivers().size());

		receiver.setFrequency(4565);
		// Waits up to 5 s for the first entry under the tag; its message must be the tone's
		// frequency as plain digits.
		Phone.runUntil(() -> !ShadowLog.getLogsForTag(I_2.I(3580)).isEmpty(), 5000);
		assertEquals("4565", ShadowLog.getLogsForTag(I_2.I(3580)).get(0).msg);
	}

	@Test
	public void tagsShowTheirPageOnceUntilTheOtherTag() {
		// An error and the tag "0xd9d7" neither hide the front image nor load anything, so
		// lastUrl() stays null.
		activity.position.onLocationError(0);
		activity.position.onLocationSuccess("0xd9d7");
		assertEquals(View.VISIBLE, activity.campusIP_front.getVisibility());
		assertNull(lastUrl());

		activity.position.onLocationSuccess("0xd9d8");
		assertEquals(View.INVISIBLE, activity.campusIP_front.getVisibility());
		assertEquals(View.VISIBLE, activity.campusIP_web.getVisibility());
		assertEquals(LYCEE, lastUrl());
		// A marker load shows whether a tag loads its page again.
		activity.campusIP_web.loadUrl("about:blank");
		// A repeat of the same tag leaves the marker in place: no reload.
		activity.position.onLocationSuccess("0xd9d8");
		assertEquals("about:blank", lastUrl());

		activity.position.onLocationSuccess("0xde55");
		assertEquals(OTHER, lastUrl());
		activity.campusIP_web.loadUrl("about:blank");
		// Neither an unknown tag nor an error loads a page, yet "0xd9d8" then loads its page
		// again, because the last page shown was the other one.
		activity.position.onLocationSuccess("unknown");
		activity.position.onLocationError(0);
		assertEquals("about:blank", lastUrl());
		activity.position.onLocationSuccess("0xd9d8");
		assertEquals(LYCEE, lastUrl());
		activity.position.onLocationSuccess("0xf2ce");
		assertEquals(OTHER, lastUrl());
	}

	private String lastUrl() {
		return shadowOf(activity.campusIP_web).getLastLoadedUrl();
	}

	@Test
	public void leavingClearsTheWatchOnceAndFinishes() {
		// Pause and stop alone already finish the activity, drop its location and unregister the
		// receiver; destroy then clears start_flag.
		controller.pause().stop();
		assertTrue(activity.isFinishing());
		assertNull(activity.location);
		assertTrue(shadowOf(phone).getRegisteredReceivers().isEmpty());
		controller.destroy();
		assertFalse(activity.start_flag);
	}

	@Test
	public void rotationKeepsTheActivityAndItsPage() {
		activity.position.onLocationSuccess("0xd9d8");
		Configuration turned = new Configuration(activity.getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		turned.screenWidthDp = activity.getResources().getConfiguration().screenHeightDp;
		turned.screenHeightDp = activity.getResources().getConfiguration().screenWidthDp;
		controller.configurationChange(turned);
		// assertSame holds only if the controller kept the instance instead of recreating it.
		assertSame(activity, controller.get());
		assertEquals(Configuration.ORIENTATION_LANDSCAPE, activity.getResources().getConfiguration().orientation);
		assertEquals(View.VISIBLE, activity.campusIP_web.getVisibility());
		assertEquals(LYCEE, lastUrl());
	}
}
