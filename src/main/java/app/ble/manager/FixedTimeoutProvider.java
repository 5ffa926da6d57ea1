/*
 * IntProvider that returns the constant 1000 on every call.
 */
package app.ble.manager;

import statemachine.callback.IntProvider;

public class FixedTimeoutProvider implements IntProvider
{
    @Override
    public int get()
    {
        return 1000;
    }
}
