/*
 * Plain holder of three public arrays: one byte, two short.
 */
package unnamed;

public final class FrameSet {
	public byte cells[];
	public short tiles[], flags[];
}
