/*
 * Setter that stores a Long value under the key; an Integer or other type throws
 * ClassCastException.
 */
package app.bundle.types;

import android.os.Bundle;

import app.bundle.types.DefinitionParser.Setter;

public class LongSetter implements Setter
{
    @Override
    public void put(Bundle bundle, String key, Object value)
    {
        bundle.putLong(key, (Long) value);
    }
}
