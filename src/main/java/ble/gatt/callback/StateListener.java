/*
 * Declares no methods, so it serves only as a type to implement or refer to.
 */
package ble.gatt.callback;

public interface StateListener {

}
