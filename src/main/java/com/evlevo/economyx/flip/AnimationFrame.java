/*
 * One animation step: the coin side to show, then ticks until the next step.
 */
package com.evlevo.economyx.flip;

public record AnimationFrame(CoinSide side, long delayTicks) {
}
