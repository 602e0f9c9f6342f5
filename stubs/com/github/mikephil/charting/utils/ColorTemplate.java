/* Stand-in for MPAndroidChart 3.x's colour sets, which no registry reached here serves. */
package com.github.mikephil.charting.utils;

/**
 * Only VORDIPLOM_COLORS here; MPAndroidChart's class also holds other colour sets and helpers.
 */
public class ColorTemplate {

	/** Five pastel colours of this stand-in's own choosing. */
	public static final int[] VORDIPLOM_COLORS = {
			0xFFB0E0A0, 0xFFF0E890, 0xFFF8C890, 0xFFA0D0F0, 0xFFF0A8A8
	};
}
