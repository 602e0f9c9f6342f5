/* Stand-in for MPAndroidChart 3.x's chart entry, which no registry reached here serves. */
package com.github.mikephil.charting.data;

/**
 * Empty, unlike MPAndroidChart's Entry, which carries x and y values.
 */
public class Entry {
}
