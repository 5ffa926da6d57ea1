/*
 * Declares an empty class with no members beyond those every class inherits.
 */
package app.bond;

public class BondStatus {
}
