package org.zenlavia.app;

import android.app.Activity;

/**
 * The stub activity that the host declares; the host class loader turns it into the pending plug-in activity.
 */
public class zenlaviaActivity extends Activity {
}
