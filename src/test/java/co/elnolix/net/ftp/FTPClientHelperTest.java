/*
 * Tests FTPClientHelper against the in-process FtpTestServer. One test logs in with the app's
 * account and works through folders, uploads from the app's private files, sizes, renaming,
 * downloading, removal and disconnecting. The other checks that calls made with no connection, and
 * a login with a wrong password, report failure.
 */
package co.elnolix.net.ftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cz.lorvebex.only4.AppConstants;
import cz.lorvebex.only4.FtpTestServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FTPClientHelperTest {

    /**
     * openFileOutput writes into the app's private files folder. ftpUpload is then given the bare
     * name together with the Context.
     */
    private static void writePrivateFile(Context context, String name, String text) throws Exception {
        try (FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("US-ASCII"));
        }
    }

    @Test
    public void publicCallsWorkAgainstARealServer() throws Exception {
        FtpTestServer.start();
        Context context = RuntimeEnvironment.getApplication();
        FTPClientHelper ftp = new FTPClientHelper();
        assertTrue(ftp.ftpConnect("127.0.0.1", AppConstants.FTP_USERNAME, AppConstants.FTP_PASSWORD, FtpTestServer.port()));
        assertTrue(ftp.isConnected());

        assertTrue(ftp.ftpMakeDirectory("/up"));
        assertTrue(ftp.ftpMakeDirectory("/up/sub"));
        assertTrue(ftp.ftpChangeWorkingDirectory("/up"));
        assertEquals("/up", ftp.ftpGetCurrentWorkingDirectory());
        writePrivateFile(context, "a.txt", "hello");
        writePrivateFile(context, "b.txt", "abc");
        assertTrue(ftp.ftpUpload("a.txt", "a.txt", "/up/", context));
        assertTrue(ftp.ftpUpload("b.txt", "b.txt", "/up/", context));

        FTPClientHelper.DirInfo info = ftp.getDirInfo("/up");
        assertEquals(2, info.files.size());
        // 8 is the two uploads summed: "hello" is 5 bytes and "abc" is 3, one byte per ASCII
        // character. The folder sub isn't counted among the two files.
        assertEquals(8, info.size);
        // The working directory is still /up, so this gives the same total.
        assertEquals(8, ftp.getWorkingDirInfo().size);

        assertTrue(ftp.ftpRenameFile("/up/a.txt", "/up/c.txt"));
        File local = new File(context.getFilesDir(), "c.txt");
        // "c.txt" is taken relative to /up. The local copy must hold the renamed file's contents.
        assertTrue(ftp.ftpDownload("c.txt", local.getAbsolutePath()));
        assertEquals("hello", new String(Files.readAllBytes(local.toPath()), "US-ASCII"));
        assertTrue(ftp.ftpRemoveFile("/up/c.txt"));
        // Removing a file that is already gone gives false.
        assertFalse(ftp.ftpRemoveFile("/up/c.txt"));
        assertEquals(3, ftp.getFileSize("/up/b.txt"));

        // /up still holds sub and b.txt, so it can't be removed. sub is empty, so it can.
        assertFalse("not empty", ftp.ftpRemoveDirectory("/up"));
        assertTrue(ftp.ftpRemoveDirectory("/up/sub"));
        assertFalse(ftp.ftpChangeWorkingDirectory("/up/sub"));
        assertTrue(ftp.ftpDisconnect());
        assertFalse(ftp.isConnected());
    }

    @Test
    public void wrongPasswordOrNoClientFails() throws Exception {
        FTPClientHelper ftp = new FTPClientHelper();
        // With no connection, disconnect reports false and the working directory is null.
        assertFalse(ftp.ftpDisconnect());
        assertNull(ftp.ftpGetCurrentWorkingDirectory());
        FtpTestServer.start();
        // The server is up, so this false comes from the rejected password.
        assertFalse(ftp.ftpConnect("127.0.0.1", AppConstants.FTP_USERNAME, "wrong", FtpTestServer.port()));
    }
}
