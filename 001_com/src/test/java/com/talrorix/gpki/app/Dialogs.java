package com.talrorix.gpki.app;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/** Answers the program's own dialogs as a person would: fills the text fields, clicks a button. */
public final class Dialogs {

    /**
     * Waits (up to 20 s) for a window showing a button with this text, types the texts into its
     * text fields in order, and clicks the button.
     */
    public static void answer(String button, String... texts) {
        Thread thread = new Thread(() -> {
            long end = System.currentTimeMillis() + 20000;
            while (System.currentTimeMillis() < end) {
                for (java.awt.Window window : java.awt.Window.getWindows()) {
                    List<Component> all = new ArrayList<>();
                    collect(window, all);
                    for (Component c : all) {
                        if (window.isShowing() && c instanceof AbstractButton && button.equals(((AbstractButton) c).getText())) {
                            // a dialog resets its answer once it is shown: answer after that
                            pause(300);
                            SwingUtilities.invokeLater(() -> {
                                int i = 0;
                                for (Component field : all) {
                                    if (field instanceof JTextField && i < texts.length) {
                                        ((JTextField) field).setText(texts[i++]);
                                    }
                                }
                                ((AbstractButton) c).doClick();
                            });
                            return;
                        }
                    }
                }
                pause(100);
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void collect(Component c, List<Component> all) {
        all.add(c);
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                collect(child, all);
            }
        }
    }
}
