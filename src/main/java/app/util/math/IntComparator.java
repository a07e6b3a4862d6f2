/*
 * Three-way int comparison that returns -1, 0 or 1. It compares instead of subtracting, so extreme
 * pairs such as Integer.MIN_VALUE against 1 cannot overflow.
 */
package app.util.math;

public class IntComparator {
    public static int compare(int i1, int i2){
        return (i1 < i2 ? -1 : (i1 == i2 ? 0 : 1));
    }
}
