/*
 * Stand-in for the large-attachment FTP server: Apache FtpServer on 127.0.0.1 with one user whose
 * home folder is the given folder (made if missing). Usage: FtpStandIn <port> <user> <password> <home>
 */
package stubs;

import java.io.File;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class FtpStandIn {

    public static FtpServer start(int port, String user, String password, File home) throws Exception {
        home.mkdirs();
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        factory.addListener("default", listener.createListener());
        BaseUser account = new BaseUser();
        account.setName(user);
        account.setPassword(password);
        account.setHomeDirectory(home.getAbsolutePath());
        account.setAuthorities(List.<Authority>of(new WritePermission()));
        factory.getUserManager().save(account);
        FtpServer server = factory.createServer();
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), args[1], args[2], new File(args[3]));
        System.out.println("FTP server on 127.0.0.1:" + args[0] + ", home " + args[3]);
    }
}
