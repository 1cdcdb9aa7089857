// The app's start, on Robolectric as its host: Android's part and no more. It starts the manifest's
// launcher activity, runs the main looper past the splash and prints the app's log and the screen shown.
// Not part of the tests: mvn -q test -Dtest=Start (the bucket is feelelectric.cloud, by default stubs/cloud/).
package com.zalvanex.feelelectric;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		// Sends the app's log to standard output as it is written.
		ShadowLog.stream = System.out;
		Context context = RuntimeEnvironment.getApplication();
		// The launcher activity is found from the manifest's launch intent rather than named here.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// setup runs create, start and resume, launched with that same intent.
		Activity app = Robolectric.buildActivity(launcher, launch).setup().get();
		// 80 rounds of 50 ms, about 4 seconds, with no condition to stop on; whatever shows after
		// that is printed.
		for (int i = 0; i < 80; i++){
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		View layout = app.findViewById(R.id.layout);
		// A missing layout view means the game shows, as in FeelElectricTest's screen.
		System.out.println("Screen: " + (layout == null ? "game"
				: app.getResources().getResourceEntryName(shadowOf(layout.getBackground()).getCreatedFromResId())));
	}
}
