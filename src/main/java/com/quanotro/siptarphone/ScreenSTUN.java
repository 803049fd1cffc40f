/*
 * Lets the user turn STUN on or off and edit its server and port. onCreate loads both from the
 * phone config, and the back key writes them back. The content layout is visible only while the
 * switch is checked. A stored server string "host:port" is split into the two fields and joined
 * again on save.
 */
package com.quanotro.siptarphone;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;

import org.welrivel.sdk.AbtoApplication;
import org.welrivel.sdk.AbtoPhone;

public class ScreenSTUN extends Activity {
	private Switch stunSwitch;
	private EditText stunEditText;
	private EditText stunPortEditText;
	private AbtoPhone abtoPhone;
	private LinearLayout linearLayout;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.screen_settings_stun);

		abtoPhone = ((AbtoApplication)getApplication()).getAbtoPhone();
		stunSwitch = (Switch)findViewById(R.id.screen_settings_stun_checkBox);
		stunSwitch.setChecked(abtoPhone.getConfig().isSTUNEnabled());
		linearLayout=(LinearLayout) findViewById(R.id.screen_settings_stun_linearLayout_content);
		// The initial visibility follows the stored STUN setting; the listener below keeps it in
		// step with later toggles.
		linearLayout.setVisibility(stunSwitch.isChecked()?View.VISIBLE:View.GONE);
		stunEditText = (EditText)findViewById(R.id.screen_settings_stun_stunEditText);
		stunPortEditText=(EditText) findViewById(R.id.screen_settings_stun_stun_portEditText);
		if (stunSwitch!=null) stunSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				linearLayout.setVisibility(stunSwitch.isChecked()?View.VISIBLE:View.GONE);
			}
		});
		
		String stunServer = abtoPhone.getConfig().getSTUNServer();
		if (stunServer!=null && !stunServer.equals(""))
		{
			// Splits on ":", so "stun.host:3478" fills host "stun.host" and port "3478". With no
			// colon, only the host field is set.
			String[] hostAndPort = stunServer.split(":"); 
			stunEditText.setText(hostAndPort[0]);
			if (hostAndPort.length>1)
			{
				stunPortEditText.setText(hostAndPort[1]);
			}
			
		}
		
	}



	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Settings are saved only on the first back event, not on key repeats, and the key still
		// goes to the default handler, which closes the screen.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			final String stunServer = stunEditText.getText().toString();
			final String stunPort=stunPortEditText.getText().toString();
			
			// With an empty server field, nothing is saved, not even the switch state.
			if (stunServer.equals("")) return super.onKeyDown(keyCode, event);
			abtoPhone.getConfig().setSTUNEnabled(stunSwitch.isChecked());
			if (stunSwitch.isChecked()) 
			{
				String server=stunServer;
				// An empty port keeps the server as typed; otherwise it becomes "host:port", for
				// example "stun.host:3478".
				if (!stunPort.equals("")) server=String.format("%1$s:%2$s", stunServer,stunPort);
				// When the switch is off, only the disabled flag is written and the stored server
				// is left unchanged.
				abtoPhone.getConfig().setSTUNServer(server);
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
}
