package com.quanotro.siptarphone;

/**
 * Permission name constants for using and configuring SIP, matching the platform permission
 * strings.
 */
public final class Manifest {
    public static final class permission {
        /** Allows an application to configure SIP settings.
         */
        public static final String CONFIGURE_SIP = "android.permission.CONFIGURE_SIP";
        /** Allows an application to use SIP service.
         */
        public static final String USE_SIP = "android.permission.USE_SIP";
    }
}
