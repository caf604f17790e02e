// Stand-in for the plug-in base activity of the dynamic-load framework, which is not served by
// any registry. Standalone mode only: the activity that shows is the plug-in activity itself.
package com.ryg.dynamicload;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

public class DLBasePluginActivity extends Activity {
    protected Activity that = this;
    /** 0: started by the system as a normal activity, not through a host's proxy activity. */
    protected int mFrom = 0;

    /** The plug-in activity behind a context: the activity itself, or the one a wrapper holds. */
    public static DLBasePluginActivity getPluginActivityFromContext(Context context) {
        while (context != null) {
            if (context instanceof DLBasePluginActivity) {
                return (DLBasePluginActivity) context;
            }
            if (!(context instanceof ContextWrapper)) {
                break;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
