/*
 * The two coin outcomes, which are also the sides players pick.
 */
package com.evlevo.economyx.flip;

public enum CoinSide {
    HEADS,
    TAILS
}
