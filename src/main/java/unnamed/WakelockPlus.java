/*
 * Implements the wakelock pigeon API by keeping the activity's screen on: toggle sets or clears
 * the window's FLAG_KEEP_SCREEN_ON, and isEnabled reports whether that flag is set.
 */
package unnamed;

import android.app.Activity;
import android.view.WindowManager;

public final class WakelockPlus implements WakelockPlusApi {
    public final Activity activity;

    public WakelockPlus(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void toggle(ToggleMessage msg) {
        // A null enable counts as false, so the flag is cleared.
        if (Boolean.TRUE.equals(msg.enable)) {
            this.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            this.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public IsEnabledMessage isEnabled() {
        int flags = this.activity.getWindow().getAttributes().flags;
        return new IsEnabledMessage((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }
}
