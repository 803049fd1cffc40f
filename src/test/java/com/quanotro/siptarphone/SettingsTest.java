/*
 * Checks the settings as stored in AbtoPhoneCfg and the app. It covers the first-launch defaults
 * and that they are written only once, and each settings item's screen or dialog and what it
 * stores. It checks the STUN screen, which saves on back, the codec toggles and their priorities,
 * and the show-credit switch. It also checks that a second account replaces the first, and how
 * codec priorities per type decide whether video calls are enabled. Priorities are read through
 * priority(), which asks for the narrowband type.
 */
package com.quanotro.siptarphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.welrivel.api.SipProfile;
import org.welrivel.sdk.AbtoPhoneCfg;
import org.welrivel.sdk.OnInitializeListener;
import org.welrivel.utils.codec.Codec;

public class SettingsTest extends PhoneHost {
	/**
	 * Reads the narrowband priority with -1 as the fallback, so a codec with no stored priority
	 * shows as -1.
	 */
	private short priority(Codec codec) {
		return phone.getConfig().getCodecPriority(codec, AbtoPhoneCfg.CODEC_NB, (short) -1);
	}

	@Test
	public void firstLaunchSetsCodecsUserAgentAndCreditOnce() {
		AbtoPhoneCfg cfg = phone.getConfig();
		// First-launch defaults: 120 for GSM, PCMA, PCMU and H263, and 60 for G729 and H264, with
		// user agent SipTarPhone and credit shown.
		for (Codec c : new Codec[] { Codec.GSM, Codec.PCMA, Codec.PCMU, Codec.H263 }) assertEquals(120, priority(c));
		assertEquals(60, priority(Codec.G729));
		assertEquals(60, priority(Codec.H264));
		assertEquals("SipTarPhone", cfg.getUserAgent());
		assertTrue(app.isShowCredit());

		cfg.setUserAgent("Other");
		cfg.setCodecPriority(Codec.GSM, (short) 0);
		app.setShowCredit(false);
		// Running onCreate again, as a second launch would, must keep the changed values, so the
		// defaults are not written a second time.
		app.onCreate();
		assertEquals("Other", app.getAbtoPhone().getConfig().getUserAgent());
		assertEquals(0, priority(Codec.GSM));
		assertFalse(app.isShowCredit());
	}

	private static Class<?> forName(Intent intent) {
		try {
			// Loads the started intent's class so it can be compared. A name that fails to load
			// surfaces as an AssertionError rather than a checked exception.
			return Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void settingsItemsOpenTheirScreensAndStoreWhatIsPicked() {
		ActivityController<ScreenSettings> controller = Robolectric.buildActivity(ScreenSettings.class).setup();
		ScreenSettings settings = controller.get();
		ListView list = settings.getListView();
		AbtoPhoneCfg cfg = phone.getConfig();

		// Item positions: 0 STUN, 1 user agent dialog, 2 show credit, 3 codecs, 4 ringtone picker;
		// the view is null and the id equals the position.
		list.performItemClick(null, 0, 0);
		assertEquals(ScreenSTUN.class, forName(shadowOf(settings).getNextStartedActivity()));
		list.performItemClick(null, 2, 2);
		assertEquals(ScreenShowCredit.class, forName(shadowOf(settings).getNextStartedActivity()));
		list.performItemClick(null, 3, 3);
		assertEquals(ScreenCodecs.class, forName(shadowOf(settings).getNextStartedActivity()));

		// The second pass enters an empty string, and the user agent must stay Agent/2, so an
		// empty entry is not stored.
		for (String agent : new String[] { "Agent/2", "" }) {
			list.performItemClick(null, 1, 1);
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			((EditText) shadowOf(dialog).getView()).setText(agent);
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			assertEquals("Agent/2", cfg.getUserAgent());
		}

		Uri tone = Uri.parse("content://media/internal/audio/media/7");
		list.performItemClick(null, 4, 4);
		Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		// The picked URI comes back with RESULT_OK and is stored as its string. A later cancelled
		// pick with no data must leave it unchanged.
		shadowOf(settings).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
		assertEquals(tone.toString(), cfg.getRingtone());
		list.performItemClick(null, 4, 4);
		shadowOf(settings).receiveResult(picker, Activity.RESULT_CANCELED, null);
		assertEquals(tone.toString(), cfg.getRingtone());

		final OnInitializeListener.InitializeState[] restarted = new OnInitializeListener.InitializeState[1];
		// Captures the last InitializeState reported. Destroying the settings screen must set off
		// an initialisation that reports SUCCESS.
		phone.setInitializeListener(new OnInitializeListener() {
			@Override
			public void onInitializeState(InitializeState state, String message) {
				restarted[0] = state;
			}
		});
		controller.destroy();
		idle();
		assertEquals(OnInitializeListener.InitializeState.SUCCESS, restarted[0]);
	}

	@Test
	public void stunStoresHostAndPortOnBackAndNothingWithoutAHost() {
		ScreenSTUN stun = Robolectric.buildActivity(ScreenSTUN.class).setup().get();
		View content = stun.findViewById(R.id.screen_settings_stun_linearLayout_content);
		Switch enabled = (Switch) stun.findViewById(R.id.screen_settings_stun_checkBox);
		// The STUN fields stay hidden until the switch is on.
		assertEquals(View.GONE, content.getVisibility());
		enabled.setChecked(true);
		assertEquals(View.VISIBLE, content.getVisibility());
		type(stun, R.id.screen_settings_stun_stunEditText, "stun.example.org");
		type(stun, R.id.screen_settings_stun_stun_portEditText, "3478");
		// Values are saved when back is pressed, with host and port joined as host:port.
		back(stun);
		assertTrue(phone.getConfig().isSTUNEnabled());
		assertEquals("stun.example.org:3478", phone.getConfig().getSTUNServer());

		stun = Robolectric.buildActivity(ScreenSTUN.class).setup().get();
		assertEquals("3478", ((TextView) stun.findViewById(R.id.screen_settings_stun_stun_portEditText)).getText().toString());
		// With an empty host, turning the switch off and leaving stores nothing, so STUN stays on
		// with the old server.
		type(stun, R.id.screen_settings_stun_stunEditText, "");
		((Switch) stun.findViewById(R.id.screen_settings_stun_checkBox)).setChecked(false);
		back(stun);
		assertTrue(phone.getConfig().isSTUNEnabled());
		assertEquals("stun.example.org:3478", phone.getConfig().getSTUNServer());
	}

	@Test
	public void codecTogglesStorePrioritiesAndClosingWithNoneRestoresPcm() {
		ActivityController<ScreenCodecs> controller = Robolectric.buildActivity(ScreenCodecs.class).setup();
		ScreenCodecs codecs = controller.get();
		// The rows in list order, with checked holding the priority each codec returns to when
		// ticked again.
		Codec[] shown = { Codec.GSM, Codec.PCMU, Codec.PCMA, Codec.G729, Codec.H263, Codec.H264 };
		short[] checked = { 120, 120, 120, 60, 120, 60 };
		for (int i = 0; i < shown.length; i++) {
			View row = codecs.getListAdapter().getView(i, null, codecs.getListView());
			assertEquals(shown[i].getName(), ((TextView) row.findViewById(R.id.row_codec_name)).getText().toString());
			CheckBox box = (CheckBox) row.findViewById(R.id.row_codec_check);
			assertTrue(box.isChecked());
			// Each box is clicked three times: off (priority 0), on (back to its default), then
			// off again, so every codec ends unticked.
			box.performClick();
			assertEquals(0, priority(shown[i]));
			box.performClick();
			assertEquals(checked[i], priority(shown[i]));
			box.performClick();
		}
		// With every codec off, destroying the screen puts PCMA and PCMU back to 120, while the
		// others such as GSM and H264 stay 0.
		controller.destroy();
		assertEquals(120, priority(Codec.PCMA));
		assertEquals(120, priority(Codec.PCMU));
		assertEquals(0, priority(Codec.GSM));
		assertEquals(0, priority(Codec.H264));
	}

	@Test
	public void showCreditSwitchStoresTheFlag() {
		ScreenShowCredit screen = Robolectric.buildActivity(ScreenShowCredit.class).setup().get();
		Switch show = (Switch) screen.findViewById(R.id.screen_settings_show_credit);
		// On at first, because the first-launch default shows credit.
		assertTrue(show.isChecked());
		show.performClick();
		assertFalse(app.isShowCredit());
		show.performClick();
		assertTrue(app.isShowCredit());
	}

	@Test
	public void oneAccountIsReplacedInPlace() {
		AbtoPhoneCfg cfg = phone.getConfig();
		long first = cfg.addAccount("example.org", "alice", "a", null, "alice", 300, true);
		long second = cfg.addAccount("example.net", "bob", "b", null, "bob", 300, false);
		// A second addAccount returns the same id. The new details replace the old row, so the
		// provider holds a single account row.
		assertEquals(first, second);
		Cursor c = app.getContentResolver().query(SipProfile.ACCOUNT_URI, null, null, null, null);
		assertEquals(1, c.getCount());
		c.close();
		assertEquals("example.net", cfg.getAccountDomain((int) second));
		assertEquals("bob", cfg.getAccountUserName((int) second));
		// acc_id is the SIP URI built from the new user and domain, and the replaced account is
		// not registered.
		assertEquals("<sip:bob@example.net>", cfg.getAccount((int) second).acc_id);
		assertFalse(cfg.isAccountRegistered((int) second));
	}

	@Test
	public void codecPrioritiesAreKeptPerTypeAndVideoFollowsTheVideoCodecs() {
		AbtoPhoneCfg cfg = phone.getConfig();
		// Priorities are kept per codec type: a wideband value leaves the narrowband 120
		// unchanged, and a codec with no wideband entry returns the fallback 0.
		cfg.setCodecPriority(Codec.GSM, "wb", (short) 50);
		assertEquals(120, priority(Codec.GSM));
		assertEquals(50, cfg.getCodecPriority(Codec.GSM, "wb", (short) 0));
		assertEquals(0, cfg.getCodecPriority(Codec.PCMA, "wb", (short) 0));

		// Video calls stay enabled while H263 or H264 has a narrowband priority; with both at 0, a
		// wideband H264 priority does not enable them again.
		assertTrue(cfg.isVideoCallEnabled());
		cfg.setCodecPriority(Codec.H263, (short) 0);
		assertTrue(cfg.isVideoCallEnabled());
		cfg.setCodecPriority(Codec.H264, (short) 0);
		assertFalse(cfg.isVideoCallEnabled());
		cfg.setCodecPriority(Codec.H264, "wb", (short) 60);
		assertFalse(cfg.isVideoCallEnabled());
	}
}
