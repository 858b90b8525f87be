/*
 * Stand-in for the jnotify notice library (no registry serves it): an undecorated notice near
 * the given corner of the screen, closed after the given time. The text also goes to standard
 * output, and without a display only there. Like a desktop notice, it is not blocked by the
 * program's modal dialogs (a notice closing under an open dialog could leave that dialog hung).
 */
package com.sbix.jnotify;

import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class NoticeWindow {

    public NoticeWindow(NoticeType type, String message, int millis, NPosition position) {
        System.out.println("[" + type + "] " + message);
        if (GraphicsEnvironment.isHeadless()) {
            return;
        }
        SwingUtilities.invokeLater(() -> {
            JWindow window = new JWindow();
            JLabel label = new JLabel("<html>" + message + "</html>");
            label.setOpaque(true);
            label.setBackground(type.background);
            label.setBorder(BorderFactory.createEmptyBorder(10, 14, 10, 14));
            window.add(label);
            window.pack();
            Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
            window.setLocation(screen.x + screen.width - window.getWidth() - 10, screen.y + screen.height - window.getHeight() - 10);
            window.setAlwaysOnTop(true);
            window.setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
            window.setVisible(true);
            Timer timer = new Timer(millis, e -> window.dispose());
            timer.setRepeats(false);
            timer.start();
        });
    }
}
