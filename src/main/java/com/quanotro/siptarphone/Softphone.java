/*
 * The application object. It keeps a static reference to itself and wraps the default
 * SharedPreferences for the show-credit flag. On the first run, while the IS_SETUPED flag is
 * false, it applies default codec priorities, the user agent and show-credit, then sets the flag
 * so later starts skip this block.
 */
package com.quanotro.siptarphone;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.welrivel.sdk.AbtoApplication;
import org.welrivel.sdk.AbtoPhoneCfg;
import org.welrivel.utils.codec.Codec;

public class Softphone extends AbtoApplication  {
    public static final String USER_AGENT = "SipTarPhone";
    public static final String SHOW_CREDIT = "showCredit";
    public static boolean inBackground = true;
    public static final String IS_SETUPED = "isSetuped";
    
    public static final String AUTHORITY = "org.welrivel.softphone.db";

    private SharedPreferences preferences;
    /**
     * Set in onCreate; getApplication() returns null before that.
     */
    private static Application application;
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        application = this;
        
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        
        AbtoPhoneCfg config = getAbtoPhone().getConfig();
        boolean isSetuped = preferences.getBoolean(IS_SETUPED, false);
        
        if (!isSetuped)
        {
        	// Each codec in the list is first reset to priority 0, so only the ones set below are
        	// left with a priority above 0.
        	for (Codec c : config.getCodecList())
            {
                config.setCodecPriority(c, (short) 0);
            }
        	// GSM, PCMA, PCMU and H263 get 120, while G729 and H264 get 60.
        	config.setCodecPriority(Codec.GSM, (short) 120);
            
            config.setCodecPriority(Codec.PCMA, (short) 120);
            config.setCodecPriority(Codec.PCMU, (short) 120);
            config.setCodecPriority(Codec.G729, (short) 60);
            
            config.setCodecPriority(Codec.H263, (short) 120);
            config.setCodecPriority(Codec.H264, (short) 60);
        	
        	config.setUserAgent(USER_AGENT);
        	
        	setShowCredit(true);
        	
        	// commit() writes synchronously, and the flag is set last, so the defaults are applied
        	// again on the next start if anything above throws.
        	preferences.edit().putBoolean(IS_SETUPED, true).commit();            
        }
    }
    
    public boolean isShowCredit()
    {
    	// Defaults to true when the key has never been written.
    	return preferences.getBoolean(SHOW_CREDIT, true);
    }
    
    public void setShowCredit( boolean show) {
		preferences.edit().putBoolean(SHOW_CREDIT,show).commit();
	}

    public static Application getApplication() {
		return application;
	}
}
