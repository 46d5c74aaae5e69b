/*
 * Starts one Apache FtpServer per test process, with the app's account and a temporary home
 * folder. Every call to start points the app at that server through system properties. Tests lay
 * out a lesson's host folder with fillLesson. To aim the app elsewhere, they call pointAppAt with
 * another port, then call start again to come back.
 */
package cz.lorvebex.only4;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * The FTP server that the app downloads lesson content from in the tests: Apache FtpServer in
 * this process on 127.0.0.1, with the app's account, serving a temporary folder. The app finds it
 * through the system properties only4.ftp.host and only4.ftp.port.
 */
public final class FtpTestServer {
    /**
     * Shared by all tests. A non-null root marks the server as started.
     */
    private static File root;
    private static int port;

    public static int port() {
        return port;
    }

    /**
     * Synchronized with the root check, so at most one server is started. Later calls only point
     * the app at it again.
     */
    public static synchronized File start() throws Exception {
        if (root == null) {
            root = Files.createTempDirectory("ftp").toFile();
            ListenerFactory listener = new ListenerFactory();
            listener.setServerAddress("127.0.0.1");
            // Port 0 lets the system pick a free port, which is read back once the server is
            // running.
            listener.setPort(0);
            FtpServerFactory factory = new FtpServerFactory();
            factory.addListener("default", listener.createListener());
            UserManager users = new PropertiesUserManagerFactory().createUserManager();
            BaseUser user = new BaseUser();
            user.setName(AppConstants.FTP_USERNAME);
            user.setPassword(AppConstants.FTP_PASSWORD);
            user.setHomeDirectory(root.getAbsolutePath());
            // WritePermission lets the account upload, rename and remove, as FTPClientHelperTest
            // needs.
            user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
            users.save(user);
            factory.setUserManager(users);
            FtpServer server = factory.createServer();
            server.start();
            port = ((DefaultFtpServer) server).getListener("default").getPort();
        }
        // Runs on every call and undoes any earlier pointAppAt to another port.
        pointAppAt(port);
        return root;
    }

    static void pointAppAt(int ftpPort) {
        System.setProperty("only4.ftp.host", "127.0.0.1");
        System.setProperty("only4.ftp.port", String.valueOf(ftpPort));
    }

    /** Empties lesson n's folder on the host and puts a file of size bytes of fill under each name. */
    static File fillLesson(int lesson, int size, char fill, String... names) throws Exception {
        // start makes sure the server is running. substring(2) drops the first two characters of
        // the host folder name so the folder resolves under root.
        File dir = new File(start(), AppConstants.getFTPHostDirName(lesson).substring(2));
        // Clearing first means only the named files are there, whatever an earlier test left.
        deleteAll(dir);
        assertMade(dir.mkdirs());
        for (String name : names) {
            writeFile(new File(dir, name), size, fill);
        }
        return dir;
    }

    static void writeFile(File file, int size, char fill) throws IOException {
        // Each byte is the fill character cast to a byte, so 'a' with size 3 gives "aaa" in ASCII.
        byte[] bytes = new byte[size];
        Arrays.fill(bytes, (byte) fill);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }

    /**
     * Children are deleted before their folder, because a folder that isn't empty can't be
     * deleted. For a plain file listFiles is null, so only the file itself goes.
     */
    static void deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteAll(child);
        }
        file.delete();
    }

    private static void assertMade(boolean made) {
        if (!made) throw new AssertionError("folder not made");
    }
}
