/*
 * Setter that stores a Boolean value under the key; any other type throws ClassCastException, and
 * null throws on unboxing.
 */
package app.bundle.types;

import android.os.Bundle;

import app.bundle.types.DefinitionParser.Setter;

public class BooleanSetter implements Setter
{
    @Override
    public void put(Bundle bundle, String key, Object value)
    {
        bundle.putBoolean(key, (Boolean)value);
    }
}
