/*
 * Empty class with no fields or methods.
 */
package app.ble.manager;

public class ScanHelper
{
}
