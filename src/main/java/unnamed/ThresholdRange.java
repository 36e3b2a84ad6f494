/*
 * Holds a mutable float minimum and maximum, stored exactly as given.
 */
package unnamed;

public class ThresholdRange {
	public float min;
	public  float max;
	ThresholdRange(float min, float max) {
		super();
		this.min = min; this.max = max;
	}
}
