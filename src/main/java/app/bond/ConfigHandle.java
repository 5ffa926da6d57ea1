/*
 * Holds nothing; its constructor accepts a type string and discards it.
 */
package app.bond;

public class ConfigHandle {

    public ConfigHandle(String type){
    }
}
