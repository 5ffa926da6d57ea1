/*
 * Supplies the SHALLOW screen-off delay from BleManager defaults, clamping negative values to 0;
 * the default gives 60000.
 */
package app.ble.manager;

import statemachine.callback.IntProvider;

public class ShallowTimeoutProvider implements IntProvider
{
    @Override
    public int get()
    {
        int defaultValue = BleManager.defaults.getInt("ohqShallowScreenOffTimeout");
        return defaultValue < 0 ? 0 : defaultValue;
    }
}
