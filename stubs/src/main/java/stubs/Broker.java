/*
 * Stand-in for the push-message broker: an ActiveMQ broker on 127.0.0.1, not persistent, that
 * takes any user (the component sends the account of getInfo). Usage: Broker <port>
 */
package stubs;

import org.apache.activemq.broker.BrokerService;

public class Broker {

    public static BrokerService start(int port) throws Exception {
        BrokerService broker = new BrokerService();
        broker.setBrokerName("kdapp-push");
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.addConnector("tcp://127.0.0.1:" + port);
        broker.start();
        broker.waitUntilStarted();
        return broker;
    }

    public static void main(String[] args) throws Exception {
        BrokerService broker = start(Integer.parseInt(args[0]));
        System.out.println("push broker on tcp://127.0.0.1:" + args[0]);
        broker.waitUntilStopped();
    }
}
