/*
 * Builds a non-modal, fixed-size dialog whose content is a JOptionPane over the given message rows
 * and button labels. The dialog is centred on screen but not shown, so the caller must call
 * setVisible. Pressing the first option or closing the window hides and disposes it; the other
 * buttons leave it open.
 */
package com.talrorix.gpki.app;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class MacDialog extends JDialog {
  /**
   * options must hold at least one entry, because options[0] is read both as the default button
   * and as the choice that closes the dialog.
   */
  public MacDialog(Object[] array, Object[] options) {
    final JOptionPane optionPane = new JOptionPane(array,
        JOptionPane.PLAIN_MESSAGE, JOptionPane.YES_NO_OPTION, null, options,
        options[0]);
    setTitle("範例公司線上簽核元件");
    setContentPane(optionPane);
    setSize(200, 100);
    setIconImage(Common.createImage("images/TAIPEI.gif", "App icon"));
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent we) {
        setVisible(false);
        dispose();
        System.gc();
      }
    });
    optionPane.addPropertyChangeListener(new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent e) {
        String prop = e.getPropertyName();

        if (isVisible() && (e.getSource() == optionPane)
            && (prop.equals(JOptionPane.VALUE_PROPERTY))) {
          // Compares against the label itself, because the pane's value is the chosen option
          // object.
          if (e.getNewValue().equals(options[0])) {
            setVisible(false);
            dispose();
            System.gc();
          }
        }
      }
    });
    setResizable(false);
    pack();
    setLocationRelativeTo(null);
  }
}
