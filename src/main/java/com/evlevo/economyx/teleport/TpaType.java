/*
 * Direction of a teleport request: which player moves on acceptance.
 */
package com.evlevo.economyx.teleport;

public enum TpaType {
    TO_TARGET,
    TO_REQUESTER
}
