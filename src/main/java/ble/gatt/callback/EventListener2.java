package ble.gatt.callback;

/**
 * An empty interface; implementers gain a type and nothing else.
 */
public interface EventListener2 {

}
