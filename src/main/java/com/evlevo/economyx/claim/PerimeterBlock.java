/*
 * Holds an x,z block position on a perimeter and whether that position is a corner.
 */
package com.evlevo.economyx.claim;

public record PerimeterBlock(
        int x,
        int z,
        boolean corner
) {
}
