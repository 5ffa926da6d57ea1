/*
 * Mutable holder for one int index whose starting value is -1.
 */
package app.model;

public class SelectionIndex {
    public int index = -1;
}
