/*
 * Runs a desktop document-signing component that lives in the Windows system tray or, on a Mac, in
 * a tiny frame that owns the screen menu bar. main first asks the document web service for its
 * info, decrypts and parses it into the static message-queue settings, then builds a Window. The
 * constructor sets up logging, schedules the platform UI on the event thread, starts the queue
 * listener from config.properties, and finally initializes the card and AppControl. Menu and
 * button handlers share the static cacard and control plus the instance queue/mqThread pair, and
 * several of them re-read or rewrite config.properties. showWindowsMessage is the common
 * notification path for every part.
 */
package com.talrorix.gpki.app;

import com.talrorix.gpki.server.ServerSockets;
import com.talrorix.jms.QueueClient;
import com.talrorix.kdSignApp.service.ReturnObj;
import com.talrorix.util.StringEncrypter;
import com.sbix.jnotify.NPosition;
import com.sbix.jnotify.NoticeType;
import com.sbix.jnotify.NoticeWindow;
import com.sun.org.apache.xml.internal.security.utils.Base64;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import tw.com.norvato.Module;
import tw.com.norvato.Token;

public class Window {

	public static final String APPNAME = "示範科技公文元件";

	private SignThread signThread;

	private ServerSockets localServer;

	private static CACard cacard;

	public static final String APNAME = "tcqb";
	/**
	 * Shown in the startup notification and the about dialogs; the two parts are joined into one
	 * string when the class loads.
	 */
	public static final String version = "2.0.9.3" + " V5.8";
	public static final String edition = "offline";
	/**
	 * SOAP endpoint used for server info, certificate registration and the connection check; main
	 * rebuilds it from args[0] when a base address is given.
	 */
	public static String URL = "https://docserver.example/tcqb/xws/KdSignAppService?wsdl";
	public static String URL_REST = "https://docserver.example/tcqb/rest/";
	/**
	 * Base for the library download, the mobileService registration post and the Web Start restart
	 * command, so it must end with a slash; main keeps that form by appending "/".
	 */
	public static String DOC_URL = "https://docserver.example/tcqb/";
	/**
	 * These four stay empty unless main reads them from the decrypted server info; a failed lookup
	 * leaves them empty when the queue client starts.
	 */
	public static String MQ_SERVER = "";
	public static String MQ_SERVERPORT = "";
	public static String MQ_SERVERADM = "";
	public static String MQ_SERVERADP = "";
	public static String VA_URL = "https://va-server.example/VAWebService/services/";
	/**
	 * Computed once from the VA_URL value at class load, so main recomputes it after VA_URL may
	 * have been replaced by a system property.
	 */
	public static String VA_ENDPOINT = VA_URL + "VAWebService";
	public static String VA_USER = "VA_USER_PLACEHOLDER";
	public static String VA_PWD = "VA_PASSWORD_PLACEHOLDER";

	/**
	 * Lower-cased os.name, listed as the first line of each environment-check window.
	 */
	private static final String OS = System.getProperty("os.name")
			.toLowerCase();

	private static final String algorithm = "SHA256withRSA";

	private static Logger logger = Logger.getLogger(Window.class);

	/**
	 * Set only in initCard; the environment-settings handlers call restart on it, so it is null if
	 * initCard failed before the AppControl was built.
	 */
	private static AppControl control;

	/**
	 * The queue client and its thread are replaced as a pair: initMQ always makes a new client but
	 * only starts a thread when the work life is positive, and stopMQ nulls both.
	 */
	private QueueClient queue;

	private Thread mqThread;

	/**
	 * Static signing state with no owner in this class other than clearChtSignObject, which
	 * empties all three together.
	 */
	public static Map<String, String> SignMap = new HashMap<String, String>();
	public static List<JSONObject> chtSignMap = new ArrayList<JSONObject>();
	public static Map<String, JSONObject> chtSignFinishMap = new HashMap<String, JSONObject>();

	/**
	 * Static so the static showWindowsMessage can use it even from main before any Window exists;
	 * it is put into the system tray only by createAndShowGUI.
	 */
	final static JTrayIcon trayIcon = new JTrayIcon(Common.createImage(
			"images/TAIPEI.gif", "KD icon"));

	/**
	 * Order matters: init configures logging and clears old files before anything logs, the UI is
	 * only scheduled with invokeLater, and the queue and card start after that on the calling
	 * thread. On a system that is neither Windows nor Mac no UI is built at all, but the queue and
	 * card still start.
	 */
	public Window() {
		init();
		if (GetOS.getType() == GetOS.OPERATING_SYSTEM_WIN) {
			initUI();
		} else if (GetOS.getType() == GetOS.OPERATING_SYSTEM_MAC) {
			logger.info("use MacOS");
			initMacUI();
		}
		// A queue start failure is only logged, so the card and AppControl still come up without
		// push messages.
		try {
			initMQ();
		} catch (Exception e) {
			logger.error("推播啟動失敗：" + e.toString());
		}
		initCard();
	}

	/**
	 * Makes sure the native card library exists in the shared KD folder, downloading it from
	 * DOC_URL on first run, then sets the Mac Swing properties and schedules the menu-bar GUI. A
	 * failed download is logged and startup goes on without the library.
	 */
	private void initMacUI() {
		try {
			File dll = new File("/Users/Shared/KD/hicosv.dylib");
			if (!dll.exists()) {
				new File("/Users/Shared/KD").mkdirs();
				Common.downloadFile(DOC_URL
						+ "kdapp/KdApp_lib/hicosv.dylib", "/Users/Shared/KD");
			}
		} catch (Exception e) {
			logger.info("download " + DOC_URL
					+ "kdapp/KdApp_lib/hicosv.dylib" + " 失敗");
			e.printStackTrace();
		}
		// These system properties are set before the look and feel is installed and before any
		// frame exists, because Swing reads them when the first frame and menu bar are created.
		System.setProperty("apple.laf.useScreenMenuBar", "true");
		System.setProperty("com.apple.mrj.application.apple.menu.about.name",
				"KD_KPI");
		System.setProperty("com.apple.macos.smallTabs", "true");
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			logger.info("Start Mac Ok");
			// The GUI is scheduled inside the try, so if the system look and feel cannot be set,
			// no Mac GUI is created at all.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					createMacAndShowGUI();
				}
			});

		} catch (ClassNotFoundException | InstantiationException
				| IllegalAccessException | UnsupportedLookAndFeelException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Installs the Windows look and feel and schedules the tray GUI on the event thread. Every
	 * look-and-feel failure is only printed, so the tray is still built with the default look.
	 */
	private void initUI() {
		try {
			UIManager
					.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
		} catch (UnsupportedLookAndFeelException ex) {
			ex.printStackTrace();
		} catch (IllegalAccessException ex) {
			ex.printStackTrace();
		} catch (InstantiationException ex) {
			ex.printStackTrace();
		} catch (ClassNotFoundException ex) {
			ex.printStackTrace();
		}
		// Turns off bold fonts in the Metal look, which only matters when the Windows look and
		// feel could not be installed.
		UIManager.put("swing.boldMetal", Boolean.FALSE);
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				createAndShowGUI();
			}
		});
	}

	/**
	 * GetOS.build must run first because baseDir supplies both the Log4j config path and the
	 * folders that are cleared next; a failure while clearing temp dirs is printed and does not
	 * stop startup.
	 */
	private void init() {
		GetOS.build();
		PropertyConfigurator.configure(GetOS.baseDir() + "Log4j.properties");
		InitialObject.clearLogs();
		try {
			InitialObject.clearDownloadTempDirs();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds and initializes the card, waits half a second, then hands it to a new AppControl and
	 * starts it. start() returning false gives an error notification instead of the ready message.
	 * Any exception is only printed, which leaves control null for the settings handlers.
	 */
	private void initCard() {
		try {
			cacard = new CACard();
			cacard.initCACard();
			Thread.sleep(500);
			control = new AppControl(signThread, localServer, cacard);
			String msgStr = "公文元件已啟動 版本:" + version;

			if (control.start()) {
				logger.info(msgStr);
				showWindowsMessage(msgStr, false);
			} else {
				msgStr = "公文元件啟動失敗" + "  版本:" + version;
				logger.info(msgStr);
				showWindowsMessage(msgStr, true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads config.properties, sets the queue's work life from apn_life_mins and, when that life
	 * is positive, starts the client on a new thread named by doc_user_id. A missing config file
	 * throws IOException to the caller before any thread is started.
	 */
	private void initMQ() throws IOException {
		queue = new QueueClient();
		InputStream input = null;
		Properties prop = new Properties();

		input = new FileInputStream(GetOS.baseDir() + "config.properties");
		prop.load(input);
		input.close();

		String empno = prop.getProperty("doc_user_id");

		String workLife = prop.getProperty("apn_life_mins");
		// A missing or non-numeric value falls back to 1, for example "abc" or an absent key gives
		// 1, while "0" or "-5" parse and then skip the thread start below.
		try {
			queue.setWorkLife(Integer.parseInt(workLife));
		} catch (Exception e) {
			queue.setWorkLife(1);
		}

		if (queue.getWorkLife() > 0) {
			queue.setQueueName(empno);
			mqThread = new Thread(queue);
			mqThread.start();
		}
	}

	/**
	 * Only interrupts the listener thread and drops the references; it does not wait for the
	 * thread to finish. Callers must check mqThread for null first, since it is null whenever no
	 * listener was started.
	 */
	private void stopMQ() {
		mqThread.interrupt();
		logger.info("推播停止");
		queue = null;
		mqThread = null;
		System.gc();
	}

	/**
	 * With an argument, args[0] is the server base: "X" becomes "X/xws/KdSignAppService?wsdl",
	 * "X/rest/" and "X/". Both branches then fetch the server info, decrypt its value with DES,
	 * parse it as JSON and copy four keys into the MQ fields. A lookup failure only shows an error
	 * and the Window is still created.
	 */
	public static void main(String[] args) throws IOException {
		if (args != null && args.length > 0) {
			URL = args[0] + "/xws/KdSignAppService?wsdl";
			URL_REST = args[0] + "/rest/";
			DOC_URL = args[0] + "/";
			// The VA_URL system property can override the built-in VA_URL, but only on this
			// branch; without arguments the built-in VA_URL value is kept.
			VA_URL = System.getProperty("VA_URL", VA_URL);
			VA_ENDPOINT = VA_URL + "VAWebService";
			try {
				logger.info(URL);
				DocServiceUtil ws = new DocServiceUtil(URL);
				ReturnObj obj = ws.getInfo();
				StringEncrypter encode = new StringEncrypter(
						"DES", "DES_KEY_PLACEHOLDER");
				JSONObject json = (JSONObject) new JSONParser()
						.parse(encode.decrypt(obj.getValue()));

				MQ_SERVER = Common.get(json.get("MQSERVER"));
				MQ_SERVERPORT = Common.get(json.get("MQIP"));
				MQ_SERVERADM = Common.get(json.get("MQUSERID"));
				MQ_SERVERADP = Common.get(json.get("MQUSERPD"));
			} catch (Exception e) {
				showWindowsMessage("無法取得伺服器資訊:" + e.toString(), true);
			}
		} else {
			try {
				logger.info(URL);
				DocServiceUtil ws = new DocServiceUtil(URL);
				ReturnObj obj = ws.getInfo();
				StringEncrypter encode = new StringEncrypter(
						"DES", "DES_KEY_PLACEHOLDER");
				JSONObject json = (JSONObject) new JSONParser()
						.parse(encode.decrypt(obj.getValue()));
				MQ_SERVER = Common.get(json.get("MQSERVER"));
				MQ_SERVERPORT = Common.get(json.get("MQIP"));
				MQ_SERVERADM = Common.get(json.get("MQUSERID"));
				MQ_SERVERADP = Common.get(json.get("MQUSERPD"));
			} catch (Exception e) {
				showWindowsMessage("無法取得伺服器資訊:" + e.toString(), true);
			}
		}

		new Window();

	}

	/**
	 * Builds the Mac UI: a 1x1 undecorated frame whose menu bar becomes the screen menu, a
	 * settings dialog made of labelled buttons, and a short startup display of that dialog. Every
	 * button handler is attached here before the dialog array is assembled.
	 */
	private void createMacAndShowGUI() {
		final JFrame macFrame = new JFrame("示範科技線上簽核元件");
		macFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// Sets the frame's alpha client property to 0.2; together with the 1x1 undecorated size
		// this keeps the menu-owning frame from being noticed.
		macFrame.getRootPane().putClientProperty("Window.alpha",
				new Float(0.2f));
		macFrame.setUndecorated(true);
		macFrame.setPreferredSize(new Dimension(1, 1));
		macFrame.setMinimumSize(new Dimension(1, 1));
		macFrame.pack();
		macFrame.setLocation(10, 10);
		macFrame.setVisible(true);
		macFrame.addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent we) {
            	macFrame.setVisible(true);
            }
		});
		String btnString1 = "關閉元件";
		String btnString2 = "關於元件";
		String btnString3 = "憑證註冊";
		String btnString4 = "環境設定";
		String btnString5 = "記錄檢視";
		String btnString6 = "環境檢測";
		String btnString7 = "推播設定";
		String btnString8 = "推播週期";
		String btnString9 = "清除Pin碼";

		JButton btn2 = new JButton("版本");
		JButton btn3 = new JButton("設定");
		JButton btn4 = new JButton("設定");
		JButton btn5 = new JButton("開啟");
		JButton btn6 = new JButton("檢測");
		JButton btn7 = new JButton("設定");
		JButton btn8 = new JButton("設定");
		JButton clearItem = new JButton("清除");

		btn2.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				JOptionPane.showMessageDialog(null, "示範科技公文元件版本"
						+ version);
			}
		});
		btn3.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Registers the card's signing certificate with the document service. The card
				// session is chosen first: with no token, the first token the module reports is
				// taken; with a token that is no longer present, the old session is logged out
				// before login with the entered PIN.
				try {
					JSONObject json = new JSONObject();
					String[] pinCode = Common.inputPinCode();

					if (cacard.getToken() == null) {
						Module module = Module.getInstance();

						if (module.getTokens().length > 0)
							cacard.setToken(module.getToken(module.getTokens()[0]));
					} else {
						if (!cacard.isTokenPresent()) {
							cacard.logout();
						}
					}

					if (cacard.login(pinCode[0]) && cacard.isTokenPresent()) {
						X509Certificate cert = cacard.getToken()
								.getCert(Token.ID_SIGN);

						// The serial number is sent as upper-case hex, for example serial 255
						// becomes "FF", and the full DER certificate is sent Base64-encoded as
						// cardno.
						json.put("cert", cert.getSerialNumber().toString(
								16).toUpperCase());
						json.put("cardno", Base64.encode(cert.getEncoded()));

						InputStream input = null;
						Properties prop = new Properties();

						input = new FileInputStream(GetOS.baseDir()
								+ "config.properties");
						prop.load(input);
						input.close();

						String emppw = prop.getProperty("doc_user_token");
						String empno = prop.getProperty("doc_user_id");
						String url = URL;

						// Both the document account id and token from config.properties must be
						// non-empty; otherwise nothing is sent and the missing-account notice is
						// shown.
						if ((Common.get(empno).length() != 0)
								&& (Common.get(emppw).length() != 0)) {
							json.put("empNo", empno);
							json.put("userPwd", emppw);
							try {
								DocServiceUtil ws = new DocServiceUtil(url);
								ReturnObj retObj = ws.RegValue(json
										.toJSONString());
								// A status of "-1" is the service's failure code, and its error
								// text is shown; any other status counts as success.
								if (retObj.getStatus().equals("-1")) {
									new NoticeWindow(
											NoticeType.ERROR_NOTIFICATION,
											"憑證註冊：" + retObj.getError(),
											2500, NPosition.BOTTOM_RIGHT);
								} else {
									new NoticeWindow(
											NoticeType.SUCCESS_NOTIFICATION,
											"憑證註冊：成功", 2500,
											NPosition.BOTTOM_RIGHT);
								}
							} catch (Exception e1) {
								new NoticeWindow(
										NoticeType.ERROR_NOTIFICATION,
										"憑證註冊：Web Service連線失敗", 2500,
										NPosition.BOTTOM_RIGHT);
							}
						} else {
							new NoticeWindow(
									NoticeType.ERROR_NOTIFICATION,
									"憑證註冊：公文管理帳號密碼未輸入", 2500,
									NPosition.BOTTOM_RIGHT);
						}
					} else {
						// Login failure is told apart by card presence: no card gives the
						// not-inserted message, a present card means the PIN was rejected.
						if (!cacard.isTokenPresent()) {
							JOptionPane.showMessageDialog(null, "憑證未插入");
						} else {
							JOptionPane.showMessageDialog(null, "憑證PinCode錯誤");
						}
					}

				} catch (Exception e1) {
					new NoticeWindow(NoticeType.ERROR_NOTIFICATION,
							"憑證註冊：元件初始化失敗", 2500, NPosition.BOTTOM_RIGHT);
				}
			}
		});
		btn8.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					// Changes the push period. A non-empty first entry always stops the running
					// listener, and a new one starts only when the value is above zero, for
					// example "0" just stops it and "abc" stops it and then reports a start
					// failure. initMQ takes the period from config.properties, so the value here
					// only decides whether to restart.
					String result[] = Common.inputApnLife();
					if (result != null && result.length > 0
							&& Common.get(result[0]).length() > 0) {
						try {
							if (mqThread != null) {
								stopMQ();
							}
							if (Integer.parseInt(result[0]) > 0) {
								initMQ();
							}
						} catch (Exception e2) {
							showWindowsMessage("推播啟動失敗：" + e2.toString(), true);
						}
					}
				} catch (Exception e1) {
					showWindowsMessage(e1.toString(), true);
				}
			}
		});
		btn7.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					JSONObject json = new JSONObject();
					// Registers this machine for push messages: the dialog must return exactly two
					// values, the user name and a temporary key, and the MAC address is sent as
					// the token.
					String apnCode[] = Common.inputApnCode();
					if (apnCode == null || apnCode.length != 2) {
						return;
					} else {
						json.put("username", apnCode[0]);
						json.put("action", "register");
						json.put("type", "P");
						json.put("rid", "");
						json.put("token", Common.getMacAddress());
						json.put("tmpKey", apnCode[1]);
						String result = Common.sendPOST(DOC_URL + "mobileService",
								json.toJSONString());
						// A reply starting with "Y" is success and the text after the first colon
						// is the new queue user id, for example "Y:12345" stores "12345"; any
						// other reply is shown as an error.
						if (!result.startsWith("Y")) {
							showWindowsMessage(result, true);
						} else {
							InputStream input = null;
							Properties prop = new Properties();
							input = new FileInputStream(GetOS.baseDir()
									+ "config.properties");
							prop.load(input);
							input.close();

							// The whole loaded property set is written back, so every other key in
							// config.properties is kept while doc_user_id is replaced.
							prop.setProperty("doc_user_id",
									result.split(":")[1]);
							FileOutputStream output = new FileOutputStream(
									GetOS.baseDir() + "config.properties");
							prop.store(output, null);
							output.close();
							showWindowsMessage("推播設定完成", false);
							// The listener is always restarted here so it uses the new queue name;
							// initMQ itself still skips the thread when the configured period is
							// not positive.
							try {
								if (mqThread != null) {
									stopMQ();
								}
								initMQ();
							} catch (Exception e2) {
								showWindowsMessage(
										"推播啟動失敗："
												+ e2.toString(), true);
							}
						}
					}
				} catch (Exception e1) {
					showWindowsMessage(e1.toString(), true);
				}
			}
		});
		btn6.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Builds the environment-check window: one line each for the OS, the configured
				// port, the local cross-platform web component and the document service, shown in
				// a modal dialog with restart and test buttons above and below the list.
				final JFrame checkFrame = new JFrame();
				new JOptionPane();
				final DefaultListModel model = new DefaultListModel<String>();
				final JList infoList = new JList(model);
				final JScrollPane scrollPane = new JScrollPane();
				scrollPane.setViewportView(infoList);
				// 30 and 20 are the Swing constants for horizontal and vertical scroll bars shown
				// only as needed.
				scrollPane.setHorizontalScrollBarPolicy(30);
				scrollPane.setVerticalScrollBarPolicy(20);
				checkFrame.setDefaultCloseOperation(3);
				checkFrame.setBounds(0, 0, 500, 300);
				checkFrame.setTitle("環境檢測");
				checkFrame.setIconImage(Common.createImage("images/TAIPEI.gif",
						"KD icon"));
				checkFrame.setResizable(false);
				checkFrame.setLocationRelativeTo(null);
				checkFrame.addWindowListener(new WindowAdapter() {
					@Override
					public void windowClosing(WindowEvent we) {
						checkFrame.dispose();
						checkFrame.setVisible(false);
					}
				});

				model.addElement("　　　作業系統：" + OS);

				try {
					InputStream input = null;
					Properties prop = new Properties();

					input = new FileInputStream(GetOS.baseDir()
							+ "config.properties");
					prop.load(input);
					model.addElement("　　　　連接埠：" + prop.getProperty("port"));

					// The local self-test page is checked without SSL; the document service uses
					// SSL only when useSSL is exactly "Y".
					if (Common
							.checkWebServiceSoap(false,
									"http://localhost:61161/selfTest.htm")) {
						model.addElement("跨平台網頁元件：正常");
					} else {
						model.addElement("跨平台網頁元件：無法連結");
					}

					if (Common.checkWebServiceSoap(
							"Y".equals(prop.getProperty("useSSL")), URL)) {
						model.addElement("　公文連線測試：正常");
					} else {
						model.addElement("　公文連線測試：無法連結");
					}
				} catch (Exception ex) {
					model.addElement("公文管理：無設定對應的WEB SERVICE");
					logger.debug("公文管理：無設定對應的WEB SERVICE");
				}

				checkFrame.pack();
				checkFrame.setVisible(true);
				infoList.setBorder(BorderFactory
						.createLineBorder(Color.black));
				infoList.setFont(new Font("Areal", 1, 20));

				// The dialog is modal and owned by checkFrame; close operation 0 does nothing by
				// itself, so the listener below hides and disposes the dialog and then its owner
				// frame.
				final JDialog dialog = new JDialog(checkFrame, "環境檢測", true);
				dialog.getContentPane().setLayout(
						new BoxLayout(dialog.getContentPane(), 1));

				dialog.setIconImage(Common.createImage("images/TAIPEI.gif",
						"KD icon"));
				dialog.setDefaultCloseOperation(0);
				dialog.addWindowListener(new WindowAdapter() {
					@Override
					public void windowClosing(WindowEvent we) {
						logger.info("Thwarted user attempt to close window.");
						dialog.setVisible(false);
						dialog.dispose();
						checkFrame.dispose();
					}
				});

				final JButton restartTop = new JButton("重新啟動元件");
				final JButton restartBottom = new JButton("重新啟動元件");
				restartTop.setAlignmentX(0.5F);
				restartTop.setFont(new Font("Areal", 1, 20));
				restartBottom.setAlignmentX(0.5F);
				restartBottom.setFont(new Font("Areal", 1, 20));

				final JButton chtTop = new JButton("跨平台元件測試");
				final JButton chtBottom = new JButton("跨平台元件測試");
				chtTop.setAlignmentX(0.5F);
				chtTop.setFont(new Font("Areal", 1, 20));
				chtBottom.setAlignmentX(0.5F);
				chtBottom.setFont(new Font("Areal", 1, 20));

				// Restarts the component: on Windows by starting the launcher batch file through
				// cmd and exiting, elsewhere by running javaws on the server's JNLP through
				// /bin/sh, waiting for that launcher process to end, then exiting.
				ActionListener btnAct = new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						if (GetOS.getType() == GetOS.OPERATING_SYSTEM_WIN) {
							try {
								Runtime.getRuntime().exec(
										"cmd /c   start " + GetOS.baseDir()
												+ "\\launcher\\win_version\\TaipeiDoc.bat");
								showWindowsMessage("重新啟動元件中!", false);
								System.out.println(GetOS.baseDir());
								System.exit(0);
							} catch (IOException e1) {
								e1.printStackTrace();
							}
						} else {
							try {
								String cmd = "javaws " + DOC_URL
										+ "kdapp/kdapp.jnlp";
								String[] cmdstr = new String[] { "/bin/sh",
										"-c", cmd };
								Runtime rt = Runtime.getRuntime();
								Process p = rt.exec(cmdstr);
								p.waitFor();
								showWindowsMessage("重新啟動元件中!", false);
								System.exit(0);
							} catch (IOException | InterruptedException e1) {
								e1.printStackTrace();
							}

						}

					}
				};

				restartTop.addActionListener(btnAct);

				restartBottom.addActionListener(btnAct);

				// Opens the local self-test page in the default browser; when desktop browsing is
				// unsupported the click does nothing, and a failed browse shows an error.
				ActionListener btnCht = new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {
						Desktop desktop = Desktop.isDesktopSupported() ? Desktop
								.getDesktop() : null;
						if ((desktop != null)
								&& desktop.isSupported(Desktop.Action.BROWSE))
							try {
								desktop.browse(new URI(
										"http://localhost:61161/selfTest.htm"));
							} catch (Exception e1) {
								Window.showWindowsMessage("跨平台網頁元件連結失敗!", true);
							}
					}

				};

				chtTop.addActionListener(btnCht);

				chtBottom.addActionListener(btnCht);

				JPanel top = new JPanel();
				// FlowLayout(1) centres the two buttons; both rows share the same two listeners,
				// so the top and bottom buttons behave the same.
				top.setLayout(new FlowLayout(1));
				top.add(restartTop);
				top.add(chtTop);

				JPanel bottom = new JPanel();
				bottom.setLayout(new FlowLayout(1));
				bottom.add(restartBottom);
				bottom.add(chtBottom);

				dialog.add(top);
				dialog.add(scrollPane);
				dialog.add(bottom);
				dialog.setLocationRelativeTo(null);
				dialog.setResizable(false);
				dialog.pack();
				// The dialog is modal, so this call blocks the event handler until the dialog is
				// closed.
				dialog.setVisible(true);
			}
		});
		// Shows a log viewer: a combo box of the files in the logs folder and a list that loads
		// the chosen file. If the logs folder is missing the handler returns before any window is
		// created.
		btn5.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				logger.info("執行記錄檢視");
				JFrame checkWindow = new JFrame();
				final DefaultListModel model = new DefaultListModel<String>();
				JList infoList = new JList(model);
				JScrollPane scrollPane = new JScrollPane();
				// The content panel below has a null layout, so these explicit bounds are what
				// place the list under the 25-pixel top row.
				scrollPane.setBounds(0, 25, 1395, 470);
				scrollPane.setHorizontalScrollBarPolicy(30);
				scrollPane.setVerticalScrollBarPolicy(20);
				scrollPane.setViewportView(infoList);
				final File dir = new File(GetOS.baseDir() + "logs");
				if (!dir.isDirectory()) {
					return;
				}
				Container pane = checkWindow.getContentPane();
				pane.setLayout(new BoxLayout(pane, 1));
				checkWindow.setBounds(0, 0, 1400, 500);
				checkWindow.setVisible(true);
				checkWindow.setTitle("記錄查詢");
				checkWindow.setIconImage(Common.createImage("images/TAIPEI.gif",
						"KD icon"));

				checkWindow.setResizable(false);
				checkWindow.setLocationRelativeTo(null);
				JPanel toppanel = new JPanel();
				toppanel.setSize(500, 25);
				GridLayout experimentLayout = new GridLayout(0, 3);
				toppanel.setLayout(experimentLayout);

				final JComboBox logs = new JComboBox();

				logs.setEditable(false);
				// The first entry is a prompt rather than a file; choosing it fails to open any
				// file, the IOException is ignored and the list stays empty.
				logs.addItem("請選擇");

				for (File file : dir.listFiles()) {
					logs.addItem(file.getName());
				}

				logs.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {
						// The list is cleared before reading, so choosing a new file replaces the
						// text instead of adding to it.
						model.removeAllElements();
						try {
							JComboBox cb = (JComboBox) e.getSource();
							BufferedReader reader = new BufferedReader(
									new InputStreamReader(
											new FileInputStream(GetOS.baseDir()
													+ "logs/"
													+ cb.getSelectedItem()
															.toString()),
											"UTF-8"));
							String line = null;
							while ((line = reader.readLine()) != null) {
								model.addElement(line);
							}
							reader.close();
						} catch (IOException e1) {
						}

					}
				});
				infoList.setBorder(BorderFactory
						.createLineBorder(Color.black));

				JButton clear = new JButton("清除日誌");
				clear.setPreferredSize(new Dimension(100, 30));
				// Deletes every file in the logs folder and empties the combo box, including its
				// prompt entry.
				clear.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {
						logger.info("清除日誌");
						for (File file : dir.listFiles()) {
							file.delete();
						}
						logs.removeAllItems();

					}

				});

				toppanel.add(logs);
				toppanel.add(clear);

				JPanel contentPane = new JPanel(null);
				contentPane.setPreferredSize(new Dimension(1400, 500));
				contentPane.add(scrollPane, "Center");
				checkWindow.pack();
				final JDialog dialog = new JDialog(checkWindow, "記錄檢視", true);
				dialog.setIconImage(Common.createImage("images/TAIPEI.gif",
						"KD icon"));
				dialog.setDefaultCloseOperation(0);
				dialog.addWindowListener(new WindowAdapter() {
					@Override
					public void windowClosing(WindowEvent we) {
						dialog.setVisible(false);
						dialog.dispose();
						checkWindow.dispose();
					}
				});
				dialog.setContentPane(contentPane);
				dialog.add(toppanel, "North");
				dialog.setLocationRelativeTo(null);
				dialog.setResizable(false);
				dialog.pack();
				dialog.setVisible(true);
			}
		});
		// Applies environment settings: only when InitialObject.initial() returns true is
		// AppControl restarted, and only a successful restart is announced.
		btn4.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (InitialObject.initial()) {
					if (control.restart()) {
						new NoticeWindow(NoticeType.SUCCESS_NOTIFICATION,
								"公文元件已套用設定，重新啟動完成", 2500, NPosition.BOTTOM_RIGHT);
					}
					System.gc();
				}
			}
		});
		clearItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Clears the stored PIN data by calling Init, removeAllData and readAll in that
				// order on a new InitialCode; any failure shows the exception text.
				try {
					InitialCode code = new InitialCode();
					code.Init();
					code.removeAllData();
					code.readAll();
					logger.info("Pin碼已清除");
					showWindowsMessage("Pin碼已清除", false);
				} catch (Exception e1) {
					logger.info("Pin碼清除失敗");
					showWindowsMessage(e1.toString(), true);
				}
			}
		});

		// The dialog contents alternate a label with its button in display order, and the close
		// label alone forms the options.
		Object[] array = { btnString4, btn4, btnString5, btn5, btnString6,
				btn6, btnString7, btn7, btnString8, btn8, btnString9,
				clearItem, btnString2, btn2 };

		Object[] options = { btnString1 };

		JMenuItem show = new JMenuItem("顯示");
		show.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S,
				InputEvent.SHIFT_MASK
						| Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		// Shift plus the menu shortcut key and S opens a fresh settings dialog each time; a new
		// MacDialog is built from the same arrays on every call.
		show.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				System.gc();
				MacDialog dialog = new MacDialog(array, options);
				dialog.setVisible(true);

			}

		});
		JMenuItem close = new JMenuItem("關閉");
		close.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, Toolkit
				.getDefaultToolkit().getMenuShortcutKeyMask()));
		// The menu shortcut key plus D exits the whole process immediately.
		close.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				logger.info("手動關閉元件");
				System.exit(0);

			}

		});
		JMenuBar menubar = new JMenuBar();
		JMenu menu = new JMenu("公文元件");
		menu.add(show);
		menu.add(close);
		menubar.add(menu);
		macFrame.setJMenuBar(menubar);

		// Shows the settings dialog once at startup; the helper thread is started before
		// setVisible, so its one-second timer runs even while setVisible is still in progress, and
		// it then hides and disposes the dialog.
		final MacDialog dialog = new MacDialog(array, options);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {

				}
				dialog.setVisible(false);
				dialog.dispose();
			}
		}).start();
		dialog.setVisible(true);

	}

	/**
	 * Builds the tray icon and its popup menu and attaches the handlers. Without system tray
	 * support it only logs and returns, leaving the component running with no menu; if adding the
	 * icon fails it returns before any handler is attached.
	 */
	private void createAndShowGUI() {

		if (!SystemTray.isSupported()) {
			logger.error("SystemTray is not supported");
			return;
		}

		JPopupMenu popup = new JPopupMenu();
		SystemTray tray = SystemTray.getSystemTray();

		new JMenuItem("訊息通知");

		JMenuItem logItem = new JMenuItem("記錄檢視");
		JMenuItem checkItem = new JMenuItem("環境檢測");

		JMenu toolItem = new JMenu("封裝工具");

		JMenuItem mediaItem = new JMenuItem("媒體封裝");
		JMenuItem trasferItem = new JMenuItem("移轉交封裝");
		toolItem.add(mediaItem);
		toolItem.add(trasferItem);

		JMenu setItem = new JMenu("設　　定");

		JMenuItem regVarItem = new JMenuItem("憑證註冊");
		JMenuItem settingItem = new JMenuItem("環境設定");
		JMenuItem clearItem = new JMenuItem("清除Pin碼");
		JMenuItem apnItem = new JMenuItem("推播設定");
		JMenuItem apnLifeItem = new JMenuItem("推播週期");

		setItem.add(settingItem);
		setItem.add(apnItem);
		setItem.add(apnLifeItem);
		setItem.add(clearItem);

		JMenuItem aboutItem = new JMenuItem("關於元件");

		JMenuItem exitItem = new JMenuItem("關閉");

		// The popup holds the settings submenu, the log viewer, a separator, about and exit; the
		// settings submenu holds environment settings, push registration, push period and PIN
		// clearing.
		popup.add(setItem);
		popup.add(logItem);
		popup.addSeparator();

		popup.add(aboutItem);

		popup.add(exitItem);

		trayIcon.setJPopupMenu(popup);

		try {
			tray.add(trayIcon);
		} catch (AWTException e) {
			logger.error("TrayIcon could not be added.");
			showWindowsMessage("TrayIcon could not be added.", true);
			return;
		}

		// Same period handling as the Mac button: stop any listener, then restart only for a
		// positive value, with the period itself read from config.properties by initMQ.
		apnLifeItem.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					String result[] = Common.inputApnLife();
					if (result != null && result.length > 0
							&& Common.get(result[0]).length() > 0) {
						try {
							if (mqThread != null) {
								stopMQ();
							}
							if (Integer.parseInt(result[0]) > 0) {
								initMQ();
							}
						} catch (Exception e2) {
							showWindowsMessage("推播啟動失敗：" + e2.toString(), true);
						}
					}
				} catch (Exception e1) {
					showWindowsMessage(e1.toString(), true);
				}
			}
		});

		clearItem.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				logger.info("執行清除Pin碼");
				try {
					InitialCode code = new InitialCode();
					code.Init();
					code.removeAllData();
					code.readAll();
					showWindowsMessage("Pin碼已清除", false);
				} catch (Exception e1) {
					logger.error("Pin碼清除失敗");
					showWindowsMessage(e1.toString(), true);
				}
			}
		});

		// Same registration flow as the Mac push button: exactly two dialog values, success only
		// for a reply starting with "Y", the text after the first colon saved as doc_user_id, then
		// the listener restarted.
		apnItem.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					JSONObject json = new JSONObject();
					String apnCode[] = Common.inputApnCode();
					if (apnCode == null || apnCode.length != 2) {
						return;
					} else {
						json.put("username", apnCode[0]);
						json.put("action", "register");
						json.put("type", "P");
						json.put("rid", "");
						json.put("token", Common.getMacAddress());
						json.put("tmpKey", apnCode[1]);
						String result = Common.sendPOST(DOC_URL + "mobileService",
								json.toJSONString());
						if (!result.startsWith("Y")) {
							showWindowsMessage(result, true);
						} else {
							InputStream input = null;
							Properties prop = new Properties();
							input = new FileInputStream(GetOS.baseDir()
									+ "config.properties");
							prop.load(input);
							input.close();

							prop.setProperty("doc_user_id",
									result.split(":")[1]);
							FileOutputStream output = new FileOutputStream(
									GetOS.baseDir() + "config.properties");
							prop.store(output, null);
							output.close();
							showWindowsMessage("推播設定完成", false);
							try {
								if (mqThread != null) {
									stopMQ();
								}
								initMQ();
							} catch (Exception e2) {
								showWindowsMessage(
										"推播啟動失敗："
												+ e2.toString(), true);
							}
						}
					}
				} catch (Exception e1) {
					showWindowsMessage(e1.toString(), true);
				}
			}
		});

		// Same certificate registration as the Mac button, except that every result is reported
		// through showWindowsMessage and the initialization failure is also logged.
		regVarItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					JSONObject json = new JSONObject();
					String[] pinCode = Common.inputPinCode();

					if (cacard.getToken() == null) {
						Module module = Module.getInstance();

						if (module.getTokens().length > 0)
							cacard.setToken(module.getToken(module.getTokens()[0]));
					} else {
						if (!cacard.isTokenPresent()) {
							cacard.logout();
						}
					}

					if (cacard.login(pinCode[0]) && cacard.isTokenPresent()) {
						X509Certificate cert = cacard.getToken()
								.getCert(Token.ID_SIGN);

						json.put("cert", cert.getSerialNumber().toString(
								16).toUpperCase());
						json.put("cardno", Base64.encode(cert.getEncoded()));

						InputStream input = null;
						Properties prop = new Properties();

						input = new FileInputStream(GetOS.baseDir()
								+ "config.properties");
						prop.load(input);
						input.close();

						String emppw = prop.getProperty("doc_user_token");
						String empno = prop.getProperty("doc_user_id");
						String url = URL;

						if ((Common.get(empno).length() != 0)
								&& (Common.get(emppw).length() != 0)) {
							json.put("empNo", empno);
							json.put("userPwd", emppw);
							try {
								DocServiceUtil ws = new DocServiceUtil(url);
								ReturnObj retObj = ws.RegValue(json
										.toJSONString());
								if (retObj.getStatus().equals("-1")) {
									showWindowsMessage("憑證註冊："
											+ retObj.getError(), true);
								} else {
									showWindowsMessage("憑證註冊：成功", false);
								}
							} catch (Exception e1) {
								showWindowsMessage("憑證註冊：Web Service連線失敗",
										true);
							}
						} else {
							showWindowsMessage("憑證註冊：公文管理帳號密碼未輸入",
									true);
						}
					} else {
						if (!cacard.isTokenPresent()) {
							JOptionPane.showMessageDialog(null, "憑證未插入");
						} else {
							JOptionPane.showMessageDialog(null, "憑證PinCode錯誤");
						}
					}

				} catch (Exception e1) {
					logger.error("憑證註冊：元件初始化失敗");
					showWindowsMessage("憑證註冊：元件初始化失敗", true);
				}
			}
		});

		// Same as the Mac environment button: restart AppControl only after
		// InitialObject.initial() succeeds, and log and announce only a successful restart.
		settingItem.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				logger.info("執行環境設定");
				if (InitialObject.initial()) {
					if (control.restart()) {
						logger.info("公文元件已套用設定，重新啟動完成");
						showWindowsMessage("公文元件已套用設定，重新啟動完成", false);
					}
					System.gc();
				}
			}
		});

		// Non-modal log viewer: same combo box, loading and clearing rules as the Mac version, but
		// shown in a frame whose content pane is replaced by the null-layout panel.
		logItem.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				logger.info("執行記錄檢視");
				JFrame checkWindow = new JFrame();
				final DefaultListModel model = new DefaultListModel<String>();
				JList infoList = new JList(model);
				JScrollPane scrollPane = new JScrollPane();
				scrollPane.setViewportView(infoList);
				scrollPane.setBounds(0, 25, 1395, 470);
				scrollPane.setHorizontalScrollBarPolicy(30);
				scrollPane.setVerticalScrollBarPolicy(20);
				final File dir = new File(GetOS.baseDir() + "logs");
				if (!dir.isDirectory()) {
					return;
				} else {
					Container pane = checkWindow.getContentPane();
					pane.setLayout(new BoxLayout(pane, 1));
					checkWindow.setBounds(0, 0, 1400, 500);
					checkWindow.setVisible(true);
					checkWindow.setTitle("記錄查詢");
					checkWindow.setIconImage(Common.createImage(
							"images/TAIPEI.gif", "KD icon"));
					checkWindow.setResizable(false);
					checkWindow.setLocationRelativeTo(null);
					JPanel toppanel = new JPanel();
					toppanel.setSize(500, 25);
					GridLayout experimentLayout = new GridLayout(0, 3);
					toppanel.setLayout(experimentLayout);

					final JComboBox logs = new JComboBox();

					logs.setEditable(false);
					logs.addItem("請選擇");

					for (File file : dir.listFiles()) {
						logs.addItem(file.getName());
					}

					logs.addActionListener(new ActionListener() {

						@Override
						public void actionPerformed(ActionEvent e) {
							model.removeAllElements();
							try {
								JComboBox cb = (JComboBox) e.getSource();
								BufferedReader reader = new BufferedReader(
										new InputStreamReader(
												new FileInputStream(
														GetOS.baseDir()
																+ "logs/"
																+ cb.getSelectedItem()
																		.toString()),
												"UTF-8"));
								String line = null;
								while ((line = reader.readLine()) != null) {
									model.addElement(line);
								}
								reader.close();
							} catch (IOException e1) {
							}

						}
					});
					infoList.setBorder(BorderFactory
							.createLineBorder(Color.black));

					JButton clear = new JButton("清除日誌");
					clear.setPreferredSize(new Dimension(100, 30));
					clear.addActionListener(new ActionListener() {

						@Override
						public void actionPerformed(ActionEvent e) {
							for (File file : dir.listFiles()) {
								file.delete();
							}
							logs.removeAllItems();
							logger.info("執行清除日誌");
						}

					});

					toppanel.add(logs);
					toppanel.add(clear);

					JPanel contentPane = new JPanel(null);
					contentPane.setPreferredSize(new Dimension(1400, 500));
					contentPane.add(scrollPane, "Center");
					checkWindow.setContentPane(contentPane);
					checkWindow.add(toppanel, "North");
					checkWindow.pack();
				}
			}
		});

		// Non-modal environment check: the same list of checks and buttons as the Mac version,
		// laid out vertically in a plain frame.
		checkItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				JFrame checkWindow = new JFrame();
				final DefaultListModel model = new DefaultListModel<String>();
				JList infoList = new JList(model);
				JScrollPane scrollPane = new JScrollPane();
				scrollPane.setViewportView(infoList);
				scrollPane.setHorizontalScrollBarPolicy(30);
				scrollPane.setVerticalScrollBarPolicy(20);
				checkWindow.setBounds(0, 0, 500, 300);
				checkWindow.setVisible(true);
				checkWindow.setTitle("環境檢測");
				checkWindow.setIconImage(Common.createImage("images/TAIPEI.gif",
						"KD icon"));
				checkWindow.setResizable(false);
				checkWindow.setLocationRelativeTo(null);
				checkWindow.getContentPane().setLayout(
						new BoxLayout(checkWindow.getContentPane(), 1));

				model.addElement("　　　作業系統：" + OS);

				try {
					InputStream input = null;
					Properties prop = new Properties();

					input = new FileInputStream(GetOS.baseDir()
							+ "config.properties");
					prop.load(input);
					model.addElement("　　　　連接埠：" + prop.getProperty("port"));

					if (Common
							.checkWebServiceSoap(false,
									"http://localhost:61161/selfTest.htm")) {
						model.addElement("跨平台網頁元件：正常");
					} else {
						model.addElement("跨平台網頁元件：無法連結");
					}

					if (Common.checkWebServiceSoap(
							"Y".equals(prop.getProperty("useSSL")), URL)) {
						model.addElement("　公文連線測試：正常");
					} else {
						model.addElement("　公文連線測試：無法連結");
					}
				} catch (Exception ex) {
					model.addElement("公文管理：無設定對應的WEB SERVICE");
					logger.debug("公文管理：無設定對應的WEB SERVICE");
				}

				infoList.setBorder(BorderFactory
						.createLineBorder(Color.black));
				infoList.setFont(new Font("Areal", 1, 20));

				JButton restartTop = new JButton("重新啟動元件");
				JButton chtTop = new JButton("跨平台元件測試");
				JButton restartBottom = new JButton("重新啟動元件");
				JButton chtBottom = new JButton("跨平台元件測試");

				restartTop.setAlignmentX(0.5F);
				restartTop.setFont(new Font("Areal", 1, 20));

				restartBottom.setAlignmentX(0.5F);
				restartBottom.setFont(new Font("Areal", 1, 20));

				chtTop.setAlignmentX(0.5F);
				chtTop.setFont(new Font("Areal", 1, 20));

				chtBottom.setAlignmentX(0.5F);
				chtBottom.setFont(new Font("Areal", 1, 20));

				ActionListener btnAct = new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// Windows restart starts the launcher batch file and exits; on other
						// systems it runs javaws on the server's JNLP and waits for that launcher
						// process to end.
						if (GetOS.getType() == GetOS.OPERATING_SYSTEM_WIN) {
							try {
								System.out.println(GetOS.baseDir());
								Runtime.getRuntime().exec(
										"cmd /c   start " + GetOS.baseDir()
												+ "\\launcher\\win_version\\TaipeiDoc.bat");
								showWindowsMessage("重新啟動元件中!", false);
								System.exit(0);
							} catch (IOException e1) {
								e1.printStackTrace();
							}
						} else {
							try {
								String cmd = "javaws " + DOC_URL
										+ "kdapp/kdapp.jnlp";
								String[] cmdstr = new String[] { "/bin/sh",
										"-c", cmd };
								Runtime rt = Runtime.getRuntime();
								Process p = rt.exec(cmdstr);
								p.waitFor();
							} catch (IOException | InterruptedException e1) {
								e1.printStackTrace();
							}
						}

					}
				};

				restartTop.addActionListener(btnAct);

				restartBottom.addActionListener(btnAct);

				ActionListener btnCht = new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {
						Desktop desktop = Desktop.isDesktopSupported() ? Desktop
								.getDesktop() : null;
						if ((desktop != null)
								&& desktop.isSupported(Desktop.Action.BROWSE))
							try {
								desktop.browse(new URI(
										"http://localhost:61161/selfTest.htm"));
							} catch (Exception e1) {
								Window.showWindowsMessage("跨平台網頁元件連結失敗!", true);
							}

					}

				};

				chtTop.addActionListener(btnCht);

				chtBottom.addActionListener(btnCht);

				JPanel top = new JPanel();
				top.setLayout(new FlowLayout(1));
				top.add(restartTop);
				top.add(chtTop);

				JPanel bottom = new JPanel();
				bottom.setLayout(new FlowLayout(1));
				bottom.add(restartBottom);
				bottom.add(chtBottom);

				checkWindow.getContentPane().add(top);
				checkWindow.add(scrollPane);
				checkWindow.getContentPane().add(bottom);
				checkWindow.pack();
			}
		});
		aboutItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JOptionPane.showMessageDialog(null, "示範科技公文元件版本" + version);
			}
		});

		exitItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The icon is removed from the tray before exiting so it is not left behind in the
				// notification area.
				tray.remove(trayIcon);
				System.exit(0);
			}
		});
	}

	/**
	 * On Windows the message goes to the tray icon as a balloon, with the message as the caption
	 * and the application title as the body text; elsewhere it appears as a NoticeWindow at the
	 * bottom right for 2500 ms. isError picks the error or info style in both cases.
	 */
	public static void showWindowsMessage(String message, boolean isError) {
		if (GetOS.getType() == GetOS.OPERATING_SYSTEM_WIN) {
			trayIcon.displayMessage(message, "示範科技公文元件",
					isError ? TrayIcon.MessageType.ERROR
							: TrayIcon.MessageType.INFO);
		} else {
			new NoticeWindow(
					isError ? NoticeType.ERROR_NOTIFICATION
							: NoticeType.SUCCESS_NOTIFICATION, message, 2500,
					NPosition.BOTTOM_RIGHT);
		}
	}

	/**
	 * Empties the pending, list and finished signing collections together so that none of them
	 * keeps entries from an earlier signing run.
	 */
	public static void clearChtSignObject() {
		logger.info("清除密碼");
		SignMap.clear();
		chtSignMap.clear();
		chtSignFinishMap.clear();
	}

}
