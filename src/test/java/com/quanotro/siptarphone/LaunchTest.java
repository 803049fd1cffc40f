/*
 * Resolves the manifest's launcher intent as the system would, builds that activity through its
 * full lifecycle, and checks that it is ScreenHome with a user field hinted "User", a masked
 * password field, a domain field and the sign-in button.
 */
package com.quanotro.siptarphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchTest extends PhoneHost {
	@Test
	public void launcherIntentShowsTheLoginFields() throws Exception {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity home = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		assertEquals(ScreenHome.class, home.getClass());
		assertEquals("User", ((EditText) home.findViewById(R.id.login_user)).getHint().toString());
		// The input type must equal this exact pair of flags, so any extra flag or another
		// password variation gives a different int and fails.
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
				((EditText) home.findViewById(R.id.login_pass)).getInputType());
		assertNotNull(home.findViewById(R.id.login_domain));
		assertNotNull(home.findViewById(R.id.main_sing_in_button));
	}
}
