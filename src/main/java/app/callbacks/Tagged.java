/*
 * Empty marker interface declaring no methods; it only tags implementing types.
 */
package app.callbacks;

public interface Tagged {
}
