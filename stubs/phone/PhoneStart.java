package phone;

import static org.robolectric.Shadows.shadowOf;

import I.I_2;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import com.evneto.campusipwebdemo.R;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Robolectric plays the phone and LampReceiver the LiFi receiver in its headset jack.
 * It launches the manifest's launcher activity, holds each lamp of -Dlamps (in Hz, 0 for dark)
 * for about a second, prints what the app logged and what its screen shows, then leaves the app.
 * Not a test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneStart {

	@Test
	public void run() throws Exception {
		Application phone = RuntimeEnvironment.getApplication();
		Phone.answerAudioService(phone);
		LampReceiver receiver = new LampReceiver(0);
		ShadowAudioRecord.setSource(receiver);

		Intent launch = phone.getPackageManager().getLaunchIntentForPackage(phone.getPackageName());
		ActivityController<? extends Activity> app = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
		Activity activity = app.get();
		View front = activity.findViewById(R.id.campusIP_front);
		WebView web = activity.findViewById(R.id.campusIP_web);

		for (String lamp : System.getProperty("lamps", "4565,0,8915").split(",")) {
			receiver.setFrequency(Integer.parseInt(lamp.trim()));
			// The first 200 ms may still hold a read of the previous lamp.
			Phone.runUntil(() -> false, 200);
			ShadowLog.clear();
			Phone.runUntil(() -> false, 800);
			List<ShadowLog.LogItem> logged = ShadowLog.getLogsForTag(I_2.I(3580));
			System.out.println("lamp " + lamp.trim() + " Hz: the app logged "
					+ (logged.isEmpty() ? "no frequency" : logged.get(logged.size() - 1).msg + " Hz")
					+ "; the screen shows " + (front.getVisibility() == View.VISIBLE
							? "the front image" : "the page " + shadowOf(web).getLastLoadedUrl()));
		}

		app.pause().stop();
		System.out.println("left the app: headset receiver unregistered: "
				+ shadowOf(phone).getRegisteredReceivers().isEmpty()
				+ "; activity finished: " + activity.isFinishing());
		app.destroy();
	}
}
