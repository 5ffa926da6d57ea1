/*
 * Empty marker interface with no methods to implement.
 */
package app.ble.callbacks;

public interface MessageMarker
{
}
