/*
 * Setter that stores a String value under the key; a value of another type throws
 * ClassCastException.
 */
package app.bundle.types;

import android.os.Bundle;

import app.bundle.types.DefinitionParser.Setter;

public class StringSetter implements Setter
{
    @Override
    public void put(Bundle bundle, String key, Object value)
    {
        bundle.putString(key, (String) value);
    }
}
