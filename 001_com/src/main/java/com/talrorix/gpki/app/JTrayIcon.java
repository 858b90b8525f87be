/*
 * Shows a Swing JPopupMenu from an AWT tray icon by opening it inside a tiny undecorated
 * always-on-top dialog. Mouse events on the icon place and show that dialog, and a listener set on
 * the menu hides the dialog again when the menu closes.
 */
package com.talrorix.gpki.app;

import java.awt.Image;
import java.awt.TrayIcon;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JDialog;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * 使用 Swing 選單 (JPopupMenu) 的系統匣圖示
 */
public class JTrayIcon extends TrayIcon {

	private JPopupMenu menu;
	/**
	 * Host for the popup: 1x1 and undecorated, visible only while the menu is open.
	 */
	private final JDialog host = new JDialog();

	public JTrayIcon(Image image) {
		super(image);
		setImageAutoSize(true);
		host.setUndecorated(true);
		host.setAlwaysOnTop(true);
		host.setSize(1, 1);
		// Both press and release are handled because platforms differ in which event reports
		// isPopupTrigger.
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				showMenu(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				showMenu(e);
			}
		});
	}

	/**
	 * The listener is added to the menu passed in, so calling this again adds another listener to
	 * the new menu.
	 */
	public void setJPopupMenu(JPopupMenu menu) {
		this.menu = menu;
		menu.addPopupMenuListener(new PopupMenuListener() {
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
			}

			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				host.setVisible(false);
			}

			public void popupMenuCanceled(PopupMenuEvent e) {
				host.setVisible(false);
			}
		});
	}

	private void showMenu(MouseEvent e) {
		if (e.isPopupTrigger() && menu != null) {
			// The dialog is raised by the menu's preferred height so the menu opens above the
			// click; a click at y 1050 with a 200-pixel menu puts it at 850.
			host.setLocation(e.getX(), e.getY() - menu.getPreferredSize().height);
			host.setVisible(true);
			menu.show(host.getContentPane(), 0, 0);
			host.toFront();
		}
	}
}
