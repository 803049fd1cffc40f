/*
 * A single switch that shows and edits the application's show-credit preference, writing each
 * toggle straight through Softphone.
 */
package com.quanotro.siptarphone;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.Switch;

public class ScreenShowCredit extends Activity implements CompoundButton.OnCheckedChangeListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_show_credit);
		Switch showCredit = (Switch) findViewById(R.id.screen_settings_show_credit);
		// The initial state is read before the listener is attached, so setting it does not
		// trigger a write.
		showCredit.setChecked(((Softphone) getApplication()).isShowCredit());
		showCredit.setOnCheckedChangeListener(this);
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		((Softphone) getApplication()).setShowCredit(isChecked);
	}


}
