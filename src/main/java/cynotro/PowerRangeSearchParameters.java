/*
 * Four step sizes: the first up and down steps, then the later up and down steps.
 */
package cynotro;

public class PowerRangeSearchParameters {
	public int firstUpStep;
	public int firstDownStep;
	public int upStep;
	public int downStep;
}
