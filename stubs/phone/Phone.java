package phone;

import static org.robolectric.Shadows.shadowOf;

import I.I_2;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for what the phone does around the app under Robolectric: it answers the hidden
 * audio-service name that GeoAudioAnalysis asks for, and runs the main looper, where the library
 * reports its readings.
 */
public final class Phone {

	public static void answerAudioService(Application phone) {
		shadowOf(phone).setSystemService(I_2.I(3641), phone.getSystemService(Context.AUDIO_SERVICE));
	}

	/** Runs the main looper until done holds or millis have passed. */
	public static void runUntil(BooleanSupplier done, long millis) throws InterruptedException {
		for (long end = System.currentTimeMillis() + millis; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
