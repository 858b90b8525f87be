/*
 * Brings up the card module, then the local service on the configured port, then the signing
 * thread, stopping at the first step that fails with a log line and false. restart stops the
 * thread and service through the shared CACard stop flag, then runs start again.
 */
package com.talrorix.gpki.app;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.util.Properties;

import org.apache.log4j.Logger;

import com.talrorix.gpki.server.ServerSockets;

import tw.com.norvato.Module;

/**
 * 啟動與重新啟動元件: 卡片模組, 本機服務 (ServerSockets) 與簽章執行緒 (SignThread)
 */
public class AppControl {

	private static Logger logger = Logger.getLogger(AppControl.class);

	private SignThread signThread;
	private ServerSockets localServer;
	private CACard cacard;

	public AppControl(SignThread signThread, ServerSockets localServer, CACard cacard) {
		this.signThread = signThread;
		this.localServer = localServer;
		this.cacard = cacard;
	}

	/**
	 * 連接埠 (config.properties 的 port, 預設 16888)
	 */
	private static int getPort() {
		Properties prop = new Properties();
		try (InputStream input = new FileInputStream(GetOS.baseDir() + GetOS.FILE_CONFIG)) {
			prop.load(input);
		} catch (IOException e) {
			logger.error("無法讀取config.properties");
		}
		// A missing config file only logs an error, and the empty property falls back to 16888; a
		// non-numeric value makes parseInt throw out of start.
		String port = Common.get(prop.getProperty("port")).trim();
		return Integer.parseInt(port.length() == 0 ? "16888" : port);
	}

	public boolean start() {
		try {
			if (!Module.initialize()) {
				logger.error("卡片模組初始化失敗");
				return false;
			}
		} catch (Throwable e) {
			// the card driver library is missing
			logger.error("卡片模組初始化失敗:" + e);
			return false;
		}
		int port = getPort();
		// Binding and at once closing a throwaway socket shows whether the port is free, so a busy
		// port fails start before any service is built.
		try (ServerSocket probe = new ServerSocket(port)) {
			probe.setReuseAddress(true);
		} catch (IOException e) {
			logger.error("連接埠" + port + "無法使用:" + e);
			return false;
		}
		if (localServer == null) {
			localServer = new ServerSockets(port);
		}
		localServer.setcACard(cacard);
		localServer.start();
		try {
			// the server listens once its thread has run
			localServer.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
		if (signThread == null) {
			signThread = new SignThread(cacard);
		}
		signThread.start();
		logger.info("本機服務啟動於連接埠" + port);
		return true;
	}

	/**
	 * 停止本機服務與簽章執行緒, 依目前設定重新啟動
	 */
	public boolean restart() {
		try {
			// restart needs an earlier successful start, because it joins signThread and stops
			// localServer without null checks.
			cacard.setStopFlag(true);
			signThread.join();
			localServer.ServerStop();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		} finally {
			// The flag is cleared even after an interruption, so a later start does not begin
			// already stopped.
			cacard.setStopFlag(false);
		}
		// Dropping both instances makes start construct new ones instead of starting the same
		// objects a second time.
		signThread = null;
		localServer = null;
		return start();
	}
}
