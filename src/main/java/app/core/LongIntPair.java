/*
 * Pairs a long value with int flags in two mutable public fields.
 */
package app.core;

public class LongIntPair {
	public long value = 0;
	public int flags = 0;
	public LongIntPair(long value, int flags) {
		super();
		this.value = value;
		this.flags = flags;
	}
}
