/*
 * Base for the Robolectric tests. Before each test it starts the host, which binds ABTOSipService,
 * and keeps the Application and its AbtoPhone in fields that the tests share. Helpers drive
 * screens as a user would: they type, read, press back, click a view found by its text, sign in
 * and open the call screen. Each helper runs the main looper after its steps so that posted work
 * lands before the assertions.
 */
package com.quanotro.siptarphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quanotro.siptarphone.host.Host;
import com.quanotro.siptarphone.services.StartAVActivityService;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.welrivel.sdk.AbtoPhone;
import org.welrivel.service.ABTOSipService;

/** The app as its host runs it: Softphone created, ABTOSipService bound, the screens built on demand. */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneHost {
	protected Softphone app;
	protected AbtoPhone phone;
	protected ABTOSipService service;

	@Before
	public void startHost() {
		// Host.start must come first: it installs the contacts provider and binds the service.
		// service is null if the bind has not connected by the end of Host.start's idle.
		service = Host.start();
		app = (Softphone) RuntimeEnvironment.getApplication();
		phone = app.getAbtoPhone();
	}

	protected static void idle() {
		Host.idle();
	}

	/**
	 * Unlike idle(), this advances the clock by millis, so posts delayed by up to that time also
	 * run.
	 */
	protected static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	protected static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	protected static String shown(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	protected static boolean back(Activity screen) {
		// Only the key-down is sent; the result tells whether the screen consumed it.
		return screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/** Signs in on ScreenHome; returns it, with the activity it started still to be taken. */
	protected ScreenHome signInOnHome(String user, String domain) {
		ScreenHome home = Robolectric.buildActivity(ScreenHome.class).setup().get();
		// Idled before typing so that work the screen posted at start runs before the fields are
		// filled.
		idle();
		type(home, R.id.login_user, user);
		type(home, R.id.login_pass, "secret");
		type(home, R.id.login_domain, domain);
		home.findViewById(R.id.main_sing_in_button).performClick();
		idle();
		return home;
	}

	protected ActivityController<ScreenDialer> signIn(String user, String domain) {
		// The intent is null when the sign-in started nothing.
		Intent next = shadowOf(signInOnHome(user, domain)).getNextStartedActivity();
		return Robolectric.buildActivity(ScreenDialer.class, next).setup();
	}

	/** The host's part of StartAVActivityService: runs the started service; returns what it opens. */
	protected Intent runCallService() {
		Intent start;
		// Skips other started services until StartAVActivityService turns up; if the queue runs
		// out first, start becomes null and the loop ends in a NullPointerException.
		do {
			start = shadowOf(app).getNextStartedService();
		} while (!start.getComponent().getClassName().equals(StartAVActivityService.class.getName()));
		// Flags 0 and start id 1; the service's started activity is then read from the app's
		// queue.
		Robolectric.buildService(StartAVActivityService.class, start).create().startCommand(0, 1);
		return shadowOf(app).getNextStartedActivity();
	}

	/** The call screen that the started service opens, once the call is placed. */
	protected ActivityController<ScreenAV> openCallScreen() {
		ActivityController<ScreenAV> screen = Robolectric.buildActivity(ScreenAV.class, runCallService()).setup();
		// Lets work that the call screen posts with delays of up to 200 ms run before it is used.
		idleFor(200);
		return screen;
	}

	/** The shown view with exactly this text (a button without an id). */
	protected static View withText(Activity screen, String text) {
		ArrayList<View> found = new ArrayList<View>();
		// findViewsWithText matches TextViews ignoring case and by substring, so the loop keeps
		// only an exact match; a match that is not a TextView would fail the cast.
		screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		for (View view : found) {
			if (((TextView) view).getText().toString().equals(text)) return view;
		}
		throw new AssertionError("Nothing shows " + text);
	}
}
