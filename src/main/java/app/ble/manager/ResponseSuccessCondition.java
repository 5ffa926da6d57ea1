/*
 * Guard that passes only when the first ErrorInfo among the event arguments has an empty code.
 * Null arguments, or no ErrorInfo among them, make it fail.
 */
package app.ble.manager;

import app.core.ErrorInfo;

import statemachine.callback.Guard;

public class ResponseSuccessCondition implements Guard
{
    @Override
    public boolean check(Object event, Object... args)
    {
        if(args == null)
        {
            return false;
        }

        // Once the first ErrorInfo is found, later arguments are not examined.
        for(Object arg : args)
        {
            if(arg instanceof ErrorInfo)
            {
                return ((ErrorInfo) arg).isEmptyCode();
            }
        }

        return false;
    }
}
