/*
 * An empty activity that declares nothing beyond what Activity itself provides.
 */
package com.quanotro.siptarphone;

import android.app.Activity;

public class ScreenContacts extends Activity {
}
