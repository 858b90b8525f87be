/*
 * Polls an ActiveMQ queue named "queue." plus queueName and pops up a notice for each positive
 * count it receives. run loops forever: connect with the credentials held in Window's static
 * settings, drain messages until a receive times out, close, then sleep workLife minutes before
 * reconnecting. setQueueName must be called before the thread starts. Interrupting the thread ends
 * the loop.
 */
package com.talrorix.jms;

import com.talrorix.gpki.app.Window;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;

public class QueueClient implements Runnable  {
	private static String user = Window.MQ_SERVERADM; //用户
	private static String password = Window.MQ_SERVERADP; //密码
	private static String IP = Window.MQ_SERVER;
	/**
	 * Built once when the class loads, so later changes to Window's fields are not seen.
	 */
	private static String url = "tcp://"+IP+":"+Window.MQ_SERVERPORT;
	private String queueName;
	private Integer workLife = 1;

	@Override
	public void run() {
		getQueue();
	}

	public void getQueue() {
		while (true) {
			Connection connection = null;
			try {
				ConnectionFactory connectionFactory = new ActiveMQConnectionFactory(user, password, url);
				connection = connectionFactory.createConnection();
				connection.start();
				// 获取操作会话
				Session session = connection.createSession(Boolean.FALSE, Session.AUTO_ACKNOWLEDGE);
				// 建立佇列
				Queue destination = session.createQueue("queue." + queueName);
				// 得到消息消費者【接收者】
				MessageConsumer consumer = session.createConsumer(destination);
				try {
					while (true) {
						// Waits up to 3000 ms and returns null on timeout, which ends this round.
						// A non-text message fails the cast and lands in the catch below.
						TextMessage message = (TextMessage) consumer.receive(3000);
						if (message != null) {
							String msg = message.getText();
							showMsg(msg);
						} else {
							System.out.println("MQ Rec:No Data");
							break;
						}
					}
				} catch (Exception e) {
					// An interrupt during receive surfaces as a JMSException with exactly this
					// text. It stops the thread instead of retrying.
					if (e.toString().equals("javax.jms.JMSException: java.lang.InterruptedException")) {
						Window.showWindowsMessage("推播啟動已停止", false);
						return;
					} else {
						e.printStackTrace();
						Window.showWindowsMessage("推播失敗：" + e.toString(), true);
					}
				} finally {
					if (connection != null) {
						try {
							connection.close();
						} catch (JMSException e) {
							e.printStackTrace();
						}
					}
				}
			} catch (JMSException e) {
				e.printStackTrace();
			} finally {
				if (connection != null) {
					try {
						connection.close();
					} catch (JMSException e) {
						e.printStackTrace();
					}
				}
			}

			try {
				// getWorkLife is read on every cycle, so setWorkLife takes effect at the next
				// sleep. For example, 2 gives 120000 ms.
				Thread.sleep(60000 * getWorkLife());
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	public Integer getWorkLife() {
		return workLife;
	}

	public void setWorkLife(Integer workLife) {
		this.workLife = workLife;
	}

	/**
	 * Only text that parses as an int above zero shows a popup. Zero and negatives are ignored,
	 * and non-numeric text is caught and logged.
	 */
	private void showMsg(String msg) {
		if (msg != null) {
			try {
				int intMsg = Integer.parseInt(msg);
				if (intMsg > 0) {
					callMsg(intMsg);
				}
			} catch (Exception e) {
				System.out.println("error input...");
			} finally {
				System.out.println("do something...");
			}
		}
	}

	private void callMsg(int msg) {
		String title = "公文系統提示";
		String content = "<html><body style='background-color:gray;font-size:12px'><b><br><font color='white'>你有<font color='red'>" + msg + "</font>筆待簽公文請點擊此處，開啟公文系統</font></b></body></html>";
		// Each count gets its own frame on a new thread, so the receive loop keeps going while the
		// popup shows.
		Runnable run = new TranslucentFrame(2, title, content);
		Thread thread = new Thread(run);
		thread.start();
	}

	public String getQueueName() {
		return queueName;
	}

	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}
}
