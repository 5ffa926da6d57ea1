/*
 * Setter that stores a Double value under the key; any other type throws ClassCastException, and
 * null throws on unboxing.
 */
package app.bundle.types;

import android.os.Bundle;

import app.bundle.types.DefinitionParser.Setter;

public class DoubleSetter implements Setter
{
    @Override
    public void put(Bundle bundle, String key, Object value)
    {
        bundle.putDouble(key, (Double) value);
    }
}
