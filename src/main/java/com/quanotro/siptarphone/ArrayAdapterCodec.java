/*
 * Lists codecs as checkbox rows and writes a codec's priority into the phone config when its box
 * is toggled, so whether a codec is enabled lives in the config and not in the adapter. The
 * constructor captures the config and the codec type once, and getView reads each row's priority
 * back from the config to set its box.
 */
package com.quanotro.siptarphone;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;

import org.welrivel.sdk.AbtoApplication;
import org.welrivel.sdk.AbtoPhoneCfg;
import org.welrivel.utils.codec.Codec;

public class ArrayAdapterCodec extends ArrayAdapter<Codec> 
{
	private final Activity    context;
	private final Codec[]     codecs;
	private final AbtoPhoneCfg cfg;
	private final String 	  type;

	public ArrayAdapterCodec(Activity context, Codec[] codecs)
	{
		// codec priorities are read from the config in getView
		super(context, R.layout.row_codec, new ArrayList<Codec>());

		this.context = context;
		// Indexed by position in getView and the listener, parallel to the items added below in
		// the same order.
		this.codecs = codecs.clone();
		
		AbtoApplication app = (AbtoApplication) context.getApplication();
		cfg = app.getAbtoPhone().getConfig();
		// Codec type used for every priority read and write in this adapter, falling back to
		// CODEC_NB when the config has none; it is read only here.
		type = (cfg.getCodecType() == null ? AbtoPhoneCfg.CODEC_NB : cfg.getCodecType());
		
		setNotifyOnChange(true);
		for (Codec c : codecs)
		{
			add(c);
		}
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent)
	{
		// A codec with no stored priority for this type reads as 0 and shows unchecked.
		short codecPriority = cfg.getCodecPriority(codecs[position], type, (short) 0);
		View rowView = context.getLayoutInflater().inflate(R.layout.row_codec, null);
		
		TextView txtType = (TextView) rowView.findViewById(R.id.row_codec_name);
		txtType.setText(codecs[position].getName());

		CheckBox checkbox = (CheckBox) rowView.findViewById(R.id.row_codec_check);
		checkbox.setChecked(codecPriority > 0);

		// Attached after setChecked so that setting the initial state does not fire a config
		// write. Checking stores 120, except H264 and G729, which store 60; unchecking stores 0.
		checkbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() 
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				short priority = 0;
				if (buttonView.isChecked())
					priority = 120;

				if (priority > 0 && codecs[position] == Codec.H264)
					priority = 60;
				
				if (priority > 0 && codecs[position] == Codec.G729)
					priority = 60;
				
				cfg.setCodecPriority(codecs[position], type, priority);
			}
		});
		
		return rowView;
	}
}
