/*
 * Prints the notice to standard output, then, unless the JVM is headless, shows it in a small
 * always-on-top window in the chosen corner for ten seconds. Clicking it passes the event to
 * SelectListener and closes the window; otherwise a one-shot timer closes it.
 */
package com.talrorix.jms;

import java.awt.Cursor;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;

import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * 半透明的推播提示, 顯示於螢幕一角 (0 左上, 1 右上, 2 右下, 3 左下) 十秒;
 * 點擊時開啟公文系統 (SelectListener).
 */
public class TranslucentFrame implements Runnable {

	private static final int SHOW_MILLIS = 10000;

	private final int corner;
	private final String title;
	private final String content;

	public TranslucentFrame(int corner, String title, String content) {
		this.corner = corner;
		this.title = title;
		this.content = content;
	}

	@Override
	public void run() {
		System.out.println(title + ": " + content);
		if (GraphicsEnvironment.isHeadless()) {
			return;
		}
		// The window is built on the Swing event thread, so run may be called from any thread.
		SwingUtilities.invokeLater(() -> {
			JWindow window = new JWindow();
			JLabel label = new JLabel(content);
			label.setToolTipText(title);
			label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			SelectListener listener = new SelectListener();
			// Two listeners share each click: SelectListener handles it, and the adapter below
			// disposes the window.
			label.addMouseListener(listener);
			label.addMouseListener(new java.awt.event.MouseAdapter() {
				public void mouseClicked(java.awt.event.MouseEvent e) {
					window.dispose();
				}
			});
			window.add(label);
			window.setSize(260, 90);
			Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
			// On a 1920x1040 work area at 0,0, corner 2 gives x 1920-260-10 = 1650 and y
			// 1040-90-10 = 940, and corner 0 gives 10,10; other values fall into left or right and
			// top or bottom by these same tests.
			int x = corner == 1 || corner == 2 ? screen.x + screen.width - window.getWidth() - 10 : screen.x + 10;
			int y = corner >= 2 ? screen.y + screen.height - window.getHeight() - 10 : screen.y + 10;
			window.setLocation(x, y);
			// setOpacity throws when translucency is unsupported, so the window stays opaque in
			// that case.
			if (window.getGraphicsConfiguration().getDevice().isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.TRANSLUCENT)) {
				window.setOpacity(0.85f);
			}
			window.setAlwaysOnTop(true);
			window.setVisible(true);
			// The timer fires once; a window already closed by a click is simply disposed again.
			Timer timer = new Timer(SHOW_MILLIS, e -> window.dispose());
			timer.setRepeats(false);
			timer.start();
		});
	}
}
