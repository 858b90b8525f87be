/*
 * Stand-in for the jnotify notice library (no registry serves it): the kinds of notice, each
 * with its colour.
 */
package com.sbix.jnotify;

import java.awt.Color;

public enum NoticeType {
    ERROR_NOTIFICATION(new Color(0xF2DEDE)),
    SUCCESS_NOTIFICATION(new Color(0xDFF0D8)),
    DEFAULT_NOTIFICATION(new Color(0xF5F5F5));

    final Color background;

    NoticeType(Color background) {
        this.background = background;
    }
}
