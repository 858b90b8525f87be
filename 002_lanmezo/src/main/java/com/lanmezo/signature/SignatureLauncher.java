/*
 * Shows a small Swing window that logs progress while it checks for a component update, optionally
 * applies it, and then launches the component through a platform script. main builds and shows the
 * window and calls start on the main thread, so the check, the confirmation dialog and the
 * download all run there. startKdapp then starts the script on a separate thread and closes the
 * window, which ends the program because the close operation is switched to EXIT_ON_CLOSE first.
 */
package com.lanmezo.signature;

import com.lanmezo.sevice.UpdateService;

import java.awt.event.WindowEvent;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

/**
 * The main class that will create and render a window.
 *
 * @see JFrame
 */

public class SignatureLauncher extends JFrame {

    private static final long serialVersionUID = 1L;


    private JTextArea textArea;
    private JScrollPane scrollPane;

    {
        textArea = new JTextArea();
        scrollPane = new JScrollPane(textArea);
    }

    public SignatureLauncher() {
        initUI();
    }

    public void start() {
        performChecking();
    }

    /**
     * Setup the UI for displaying this window (height, width, title, etc...).
     */
    private final void initUI() {

        System.out.println("initUI");
        // The close button does nothing until startKdapp switches to EXIT_ON_CLOSE, so the window
        // cannot be closed while the check or update is running.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        JPanel panel = new JPanel();
        getContentPane().add(panel);
        // With a null layout, each component is placed only by the absolute bounds set below.
        panel.setLayout(null);

        panel.setToolTipText("A Panel container");


        textArea.setBounds(20,10,355,150);
        textArea.setEditable(false);
        scrollPane.setBounds(20,10,355,150);

        panel.add(scrollPane);


        setTitle("簽章發射台");
        setSize(400, 230);

        setLocationRelativeTo(null);
        setResizable(false);

        try {

            // Only Windows and Mac get a different look and feel; other platforms keep the
            // default.
            if (OS.getType() == OS.OPERATING_SYSTEM_WIN) {
                UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
            } else if (OS.getType() == OS.OPERATING_SYSTEM_MAC) {
                UIManager.setLookAndFeel( UIManager.getSystemLookAndFeelClassName() );
            }

        } catch (Exception e) {

            e.printStackTrace();

        }

    }

    private void startKdapp() {

        textArea.append("正在開始簽章元件...\n");
        System.out.println("startKdapp");

        // Blocks the calling thread for two seconds before the launch thread starts.
        wait(2);

        System.out.println("OS="+OS.getType());
        Thread t1 = new Thread(new Runnable() {


            @Override
            public void run() {
                try {
                    if (OS.getType() == OS.OPERATING_SYSTEM_WIN) {
                        System.out.println("win os run start");

                        // ProcessBuilder.start returns once the process is created and does not
                        // wait for the script, so closeProgram runs right after launch; inheritIO
                        // sends the script's output to this program's console.
                        new ProcessBuilder("cmd", "/c", "start", "/b", "/wait", "run_kdapp.bat").inheritIO().start();

                        System.out.println("win os run end");
                    } else if (OS.getType() == OS.OPERATING_SYSTEM_MAC) {
                        System.out.println("mac os run start");

                        new ProcessBuilder("sh", "./run_kdapp.sh").inheritIO().start();

                        System.out.println("mac os run end");
                    }

                    // Switching here makes the close event below exit the JVM, and this also
                    // happens on platforms where no script was started.
                    setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
                    closeProgram();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        t1.start();

    }

    /**
     * Sends a WINDOW_CLOSING event as if the user had clicked close, so the window's current
     * default close operation decides the outcome.
     */
    public void closeProgram() {
        this.dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
    }

    /**
     * Sleeps for the given number of seconds; an interruption is printed and ends the sleep early.
     */
    public static void wait(int second) {
        try {
            TimeUnit.SECONDS.sleep(second);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Errors from the check, such as an empty or non-numeric version, appear as a message in the
     * text area. startKdapp still runs in every path, including a declined update and one whose
     * checksum failed.
     */
    private void performChecking() {

        textArea.append("正在檢查更新....\n");


        UpdateService update = new UpdateService();
        // performing the checking
        try {
            if (update.isNeedUpdate()) {
                textArea.append("簽章元件需要更新\n");

                // Only an explicit yes returns YES_OPTION; answering no or closing the dialog
                // skips the update.
                int rsNum = JOptionPane.showConfirmDialog(this,"更新簽章元件?","更新資訊",JOptionPane.YES_NO_OPTION);
                System.out.println(rsNum);

                if(rsNum==JOptionPane.YES_OPTION)
                {
                    textArea.append("正在更新簽章元件...\n");

                    update.startUpdate();

                }

                textArea.append("\n");
            } else {
                textArea.append("簽章元件已經是最新的版本.\n");
            }
        } catch (Exception e) {
            textArea.append("發射台出錯, 請聯客服.\n");
            e.printStackTrace();
        }

        // start up kdapp
        startKdapp();
    }

    /**
     * A convenience method to create a window with a default size, and
     * then make the window visible.
     */
    public static void main(String[] args) {

        SignatureLauncher launcher = new SignatureLauncher();

        // on mac, wait 2 seconds before showing the window
        if (OS.getType() == OS.OPERATING_SYSTEM_MAC) wait(2);

        // show the window.
        launcher.setVisible(true);
        launcher.start();

    }
}
