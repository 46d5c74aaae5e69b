/*
 * Wraps one Apache Commons Net FTPClient kept in a public field and exposes connect, disconnect,
 * directory and file operations that mostly turn exceptions into false, null or zero. ftpClient
 * starts null, so ftpConnect must succeed before the other calls do any work. The listing methods
 * build DirInfo records from FTPFile arrays, counting only regular files in the total size.
 * Working-directory changes are server session state shared by every caller of the same helper.
 */
package co.elnolix.net.ftp;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class FTPClientHelper
{
    public static String TAG = "FTPClientHelper";
    private static final boolean DEBUGG = false;

    /**
     * Null until the first ftpConnect; each connect replaces it with a fresh instance.
     */
    public FTPClient ftpClient = null;

    /**
     * Builds a fresh FTPClient on every call, after ending a session that is still open. It
     * returns the login result, or false, with the connection closed, if the greeting is not 2xx
     * or anything throws.
     */
    public boolean ftpConnect(String host, String username, String password, int port)
    {
        try {
            if (isConnected()) ftpDisconnect();
            ftpClient = new FTPClient();
            ftpClient.connect(host, port);

            // Login is tried only after a 2xx greeting; otherwise control falls through to close
            // the connection and return false.
            if (FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
                boolean status = ftpClient.login(username, password);
                // Binary type and passive mode are set whatever the login result, so transfers are
                // byte-exact and the client opens the data connections.
                ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
                ftpClient.enterLocalPassiveMode();

                return status;
            }
        } catch (Exception e) {
        }

        if (isConnected()) ftpDisconnect();
        return false;												
    }

    public boolean isConnected() {
    	return ftpClient != null && ftpClient.isConnected();
    }
    
    /**
     * Logs out before closing the control connection. Any exception, including a null client,
     * gives false; the connection is closed even when logout fails.
     */
    public boolean ftpDisconnect()
    {
        try {
            ftpClient.logout();
            ftpClient.disconnect();
            return true;
        } catch (Exception e) {
            try {
                if (isConnected()) ftpClient.disconnect();
            } catch (IOException e2) {
            }
        }

        return false;
    }

    public String ftpGetCurrentWorkingDirectory()
    {
        try {
            // Any exception, including having no client yet, gives null.
            return ftpClient.printWorkingDirectory();
        } catch (Exception e) {
        }

        return null;
    }

    public boolean ftpChangeWorkingDirectory( String directory) {
        try {
            // Relative paths resolve against the server's current directory; RetrieveDirInfoTask
            // changes it here and then lists it.
            return ftpClient.changeWorkingDirectory(directory);
        } catch (Exception e) {
        }
        return false;
    }

    public void ftpPrintFilesList(String dir_path)
    {
        try {
	    	// Names are only logged and exceptions only printed, so a caller cannot tell a failure
	    	// from an empty listing.
	    	FTPFile[] ftpFiles = ftpClient.listFiles(dir_path);
            int length = ftpFiles.length;
            for (int i = 0; i < length; i++) {
                String name = ftpFiles[i].getName();
                boolean isFile = ftpFiles[i].isFile();

                if (isFile) {
                    Log.i(TAG, "File : " + name);
                } else {
                    Log.i(TAG, "Directory : " + name);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean ftpMakeDirectory(String new_dir_path)
    {
        try {
            return ftpClient.makeDirectory(new_dir_path);
        } catch (Exception e) {
        }

        return false;
    }

    public boolean ftpRemoveDirectory(String dir_path)
    {
        try {
            return ftpClient.removeDirectory(dir_path);
        } catch (Exception e) {
        }

        return false;
    }

    public boolean ftpRemoveFile(String filePath)
    {
        try {
            return ftpClient.deleteFile(filePath);
        } catch (Exception e) {
        }

        return false;
    }

    public boolean ftpRenameFile(String from, String to)
    {
        try {
            return ftpClient.rename(from, to);
        } catch (Exception e) {
        }

        return false;
    }

    public boolean ftpDownload(String srcFilePath, String destFilePath) {
        // This sets a transfer buffer of 1024000 bytes outside the try block, so it needs a
        // non-null ftpClient.
        ftpClient.setBufferSize(1024000);
        // Opening the stream creates or truncates the local file before the transfer starts;
        // try-with-resources closes it whether or not retrieveFile succeeds.
        try (FileOutputStream desFileStream = new FileOutputStream(destFilePath)) {
            return ftpClient.retrieveFile(srcFilePath, desFileStream);
        } catch ( Exception e) {
        }

        return false;
    }

    public boolean ftpUpload( String srcFilePath, String desFileName, String desDirectory, Context context)
    {
        // The source is a name in the app's private files directory; the remote path is
        // desDirectory + desFileName with no separator added, e.g. "docs/" and "a.txt" give
        // "docs/a.txt".
        try (FileInputStream srcFileStream = context.openFileInput(srcFilePath)) {
            return ftpClient.storeFile(desDirectory + desFileName, srcFileStream);
        } catch ( Exception e) {
        }

        return false;
    }
    /**
     * Returns the total size of the files listed in the dir path.
     */
    public  long getFileSize( String path) {
        long size = 0;
        try {
            // Every listed entry is added, directories included, e.g. entries of 100 and 250 bytes
            // give 350; only IOException is caught here.
            FTPFile[] ftpFiles = ftpClient.listFiles(path);
            if (ftpFiles != null) {
                for (FTPFile file :ftpFiles) {
            		size +=  file.getSize();
            	}
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return size;
    }
    
    public  DirInfo getDirInfo( String path) {
        DirInfo dirInfo = null;
        try {
            // Returns null when listing throws IOException or yields no array; otherwise a DirInfo
            // holding only regular files.
            FTPFile[] ftpFiles = ftpClient.listFiles(path);
            if (ftpFiles != null) {
                dirInfo = createDirInfo(0, ftpFiles);
            }
        } catch (IOException e) {
        }
        return dirInfo;
    }
    
    public  DirInfo getWorkingDirInfo() {
        DirInfo dirInfo = null;
        try {
            // Lists the server's current working directory, as last set by
            // ftpChangeWorkingDirectory.
            FTPFile[] ftpFiles = ftpClient.listFiles();
            if (ftpFiles != null) {
                dirInfo = createDirInfo(0, ftpFiles);
            }
        } catch (IOException e) {
        }
        return dirInfo;
    }

	/**
	 * size is the starting total, and both callers pass 0; non-files are skipped, e.g. a 100-byte
	 * file, a subdirectory and a 250-byte file give two entries and size 350.
	 */
	private DirInfo createDirInfo(long size, FTPFile[] ftpFiles) {
		int length = ftpFiles.length;
		// Capacity is the full listing length, which can exceed the number of files kept.
		DirInfo dirInfo = new DirInfo(length);
		for ( int i = 0; i < length; i++ ) {
			if (ftpFiles[i].isFile()) {
				FileInfo fi = new FileInfo();
				fi.size = ftpFiles[i].getSize();
				fi.name = ftpFiles[i].getName();
				dirInfo.files.add(fi); 
				size += fi.size;
			}
		}
		
		dirInfo.size = size;
		return dirInfo;
	}
    
	/**
	 * Listing summary: files holds the regular files in server order, size their summed byte
	 * count.
	 */
	public static class DirInfo {
		public List<FileInfo> files;
		public long size;
		
		public DirInfo(int capacity) {
			files = new ArrayList<FileInfo>(capacity);
		}
	}
	
	/**
	 * One regular file's name and size as reported by the server listing.
	 */
	public static class FileInfo {
		public String name;
		public long size;
	}

}
