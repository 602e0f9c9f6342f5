/* Stand-in for MPAndroidChart 3.x's highlight, which no registry reached here serves. */
package com.github.mikephil.charting.highlight;

/**
 * Empty, unlike MPAndroidChart's Highlight, which records the selected point.
 */
public class Highlight {
}
