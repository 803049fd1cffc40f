/*
 * Shows a fixed list of six codecs through ArrayAdapterCodec, using the phone configuration
 * fetched in onCreate. When the screen is destroyed, it checks whether any codec has a positive
 * priority for the current codec type. If none does, it gives PCMA and PCMU a priority of 120, so
 * the configuration never leaves the screen with every codec turned off.
 */
package com.quanotro.siptarphone;

import android.app.ListActivity;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import org.welrivel.sdk.AbtoApplication;
import org.welrivel.sdk.AbtoPhoneCfg;
import org.welrivel.utils.codec.Codec;

public class ScreenCodecs extends ListActivity {
    private AbtoPhoneCfg cfg;

    /**
     * Only these six codecs are offered in the list, although onDestroy checks every value of
     * Codec.
     */
    private static final Codec SUPPORTED_CODECS[] = {
            Codec.GSM, Codec.PCMU, Codec.PCMA, Codec.G729, Codec.H263, Codec.H264
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        cfg = ((AbtoApplication) getApplication()).getAbtoPhone().getConfig();
        ArrayAdapter<Codec> adapter = new ArrayAdapterCodec(this, SUPPORTED_CODECS);
        setListAdapter(adapter);
    }

    @Override
    public void onDestroy() {
        boolean hasSomeCodecs = false;
        String type;
        // A null codec type falls back to CODEC_NB, and that type is used both for the check and
        // for the defaults.
        if (cfg.getCodecType() == null) {
            type = AbtoPhoneCfg.CODEC_NB;
        } else {
            type = cfg.getCodecType();
        }

        // Stops at the first codec with a priority above zero, since one enabled codec is enough
        // to skip the defaults.
        for (Codec c : Codec.values()) {
            if (cfg.getCodecPriority(c, type, (short) 0) > 0) {
                hasSomeCodecs = true;
                break;
            }
        }

        if (!hasSomeCodecs) {
            /* No codec selected, use default codec settings */
            cfg.setCodecPriority(Codec.PCMA, type, (short) 120);
            cfg.setCodecPriority(Codec.PCMU, type, (short) 120);
        }
        super.onDestroy();
    }

}
