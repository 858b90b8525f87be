/*
 * Stand-in for the jnotify notice library (no registry serves it): where a notice appears.
 */
package com.sbix.jnotify;

public enum NPosition {
    BOTTOM_RIGHT
}
