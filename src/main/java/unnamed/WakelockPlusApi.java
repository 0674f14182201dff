/*
 * The platform side of the wakelock pigeon API: toggle holds or releases the wakelock, isEnabled
 * reports whether it is held.
 */
package unnamed;

public interface WakelockPlusApi {
    void toggle(ToggleMessage msg);

    IsEnabledMessage isEnabled();
}
