/*
 * Setter that turns a JSONArray into an ArrayList of Integer and stores it in a Bundle under the
 * key. Every element must be an Integer. The first element of another type, such as a Long or
 * Double, aborts with a JSONException, and nothing is stored.
 */
package app.bundle.types;

import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import app.bundle.types.DefinitionParser.Setter;

public class IntegerArraySetter implements Setter
{
    @Override
    public void put(Bundle bundle, String key, Object value) throws JSONException
    {
        JSONArray jsonArray = (JSONArray) value;
        ArrayList<Integer> ints = new ArrayList<>();

        int length = jsonArray.length();
        // An empty array still stores an empty list under the key.
        if(length == 0)
        {
            bundle.putIntegerArrayList(key, ints);
            return;
        }

        for(int i=0; i<length; i++)
        {
            Object element = jsonArray.get(i);
            // Only elements that are exactly Integer are accepted; numbers are not converted.
            if(element instanceof Integer)
            {
                ints.add((Integer) element);
            }
            else
            {
                throw new JSONException("Unexpected type in an array: " + element.getClass());
            }
        }

        bundle.putIntegerArrayList(key, ints);
    }
}
