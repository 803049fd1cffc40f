/*
 * A settings menu that lists five upper-cased labels and dispatches on the tapped label. STUN,
 * codecs and credit open their own screens. User agent is edited in an inline dialog, and ringtone
 * uses the system picker, whose result comes back through onActivityResult. Each time the menu is
 * destroyed, SIP is restarted on the shared phone.
 */
package com.quanotro.siptarphone;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import org.welrivel.sdk.AbtoApplication;
import org.welrivel.sdk.AbtoPhone;
import org.welrivel.sdk.AbtoPhoneCfg;

public class ScreenSettings extends ListActivity {
	private AbtoPhoneCfg config;
	/**
	 * Request code that matches the picker's result to the ringtone case in onActivityResult.
	 */
	private final static int RINGTONE_RESULT = 25;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		config = ((AbtoApplication) getApplication()).getAbtoPhone()
				.getConfig();
		// Labels are upper-cased for display, which is why onListItemClick matches them with
		// equalsIgnoreCase against the resource strings.
		String[] settings_list = { getResources().getString(R.string.screen_settings_stun).toUpperCase(),
				getResources().getString(R.string.screen_settings_user_agent).toUpperCase(),
				getResources().getString(R.string.screen_settings_credit).toUpperCase(),
				getResources().getString(R.string.screen_settings_codecs).toUpperCase(),
				getResources().getString(R.string.screen_settings_ringtone).toUpperCase()};
		setListAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, settings_list));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Object o = this.getListAdapter().getItem(position);
		String keyword = o.toString();
		if(keyword.equalsIgnoreCase(getResources().getString(R.string.screen_settings_stun)))
		{
			startActivity(new Intent(this, ScreenSTUN.class));
		}else
		if(keyword.equalsIgnoreCase(getResources().getString(R.string.screen_settings_user_agent))){
			
			  AlertDialog.Builder builder;
			  AlertDialog alertDialog;

			  final EditText userAgent = new EditText(this);
			  userAgent.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);
			  userAgent.setText(config.getUserAgent());

			  builder = new AlertDialog.Builder(this);
			  builder.setMessage(getResources().getString(R.string.screen_settings_enter_user_agent))
			         .setView(userAgent)
			         .setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							// An empty entry is ignored, so the user agent cannot be cleared from
							// here.
							if (!userAgent.getText().toString().equals("")) config.setUserAgent(userAgent.getText().toString());
						} })
				      .setNegativeButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								arg0.cancel();
							} });
			  alertDialog = builder.create();
			  alertDialog.show();
			  
		}else
		if(keyword.equalsIgnoreCase(getResources().getString(R.string.screen_settings_codecs)))
		{
			startActivity(new Intent(this, ScreenCodecs.class));
		}else if (keyword.equalsIgnoreCase(getResources().getString(R.string.screen_settings_ringtone)))
		{
			Intent ringtonePickerIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
			ringtonePickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
			ringtonePickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);
			ringtonePickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, this.getString(R.string.screen_settings_ringtone));
			// The current ringtone is preselected in the picker; config.getRingtone() is parsed as
			// a URI string.
			ringtonePickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(config.getRingtone()));
			startActivityForResult(ringtonePickerIntent, RINGTONE_RESULT);
		}else if (keyword.equalsIgnoreCase(getResources().getString(R.string.screen_settings_credit))){
			startActivity(new Intent(this, ScreenShowCredit.class));
		}
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker returns a result other than RESULT_OK, and the stored ringtone is
		// kept.
		if (resultCode == RESULT_OK)
		{
			if (requestCode == RINGTONE_RESULT)
			{
				Uri ringtoneUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				// A null picked URI leaves the ringtone unchanged.
				if (ringtoneUri!=null)
				{
					config.setRingtone(ringtoneUri.toString());
				}
					
			}
		}
		
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		AbtoPhone phone = ((AbtoApplication) getApplication())
				.getAbtoPhone();
		// restartSip runs on every destroy of this menu, whether or not any setting changed.
		phone.restartSip();
	}
}
