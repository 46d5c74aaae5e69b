/*
 * Groups AsyncTask wrappers that run FTPClientHelper calls off the main thread and report each
 * outcome by posting an event object on the shared bus from onPostExecute. The tasks take one
 * helper in their constructors, so a connect task has to finish before the directory and download
 * tasks can do anything. Each result event is an inner class of the task that posts it. FTPConfig
 * carries connection settings and FileDescription a download's name and local folder.
 */
package co.elnolix.net.ftp;

import android.os.AsyncTask;

import co.elnolix.otto.EventBus;

import java.io.File;

public class FTPDownloadManager {
	
	/**
	 * Immutable connection settings, read only by ConnectHostTask.
	 */
	public static class FTPConfig {
		private final String ftpHost;
		private final String ftpUsername;
		private final String ftpPassword;
		private final int ftpPort;

		public FTPConfig(String ftpHost, String ftpUsername,
				String ftpPassword, int ftpPort) {
			super();
			this.ftpHost = ftpHost;
			this.ftpUsername = ftpUsername;
			this.ftpPassword = ftpPassword;
			this.ftpPort = ftpPort;
		}
	}
	
	
	public static class ConnectHostTask
			extends
			AsyncTask<Void, Void, Boolean> {
		private final FTPClientHelper ftpClient;
		private final FTPConfig config;

		public ConnectHostTask(FTPClientHelper ftpClient, FTPConfig config) {
			this.ftpClient = ftpClient;
			this.config = config;
		}

		@Override
		protected Boolean doInBackground(Void... voids) {
			// When a task is cancelled, AsyncTask calls onCancelled instead of onPostExecute, so
			// no FTPConnectStatus is posted for it.
			if (isCancelled())
				return false;

			return ftpClient.ftpConnect(config.ftpHost,
					config.ftpUsername, config.ftpPassword,
					config.ftpPort);
		}

		@Override
		protected void onPostExecute(Boolean isConnected) {
			EventBus.getInstance().post(new FTPConnectStatus(isConnected));
		}

		/**
		 * Non-static inner class, so each event keeps a reference to the task that posted it.
		 */
		public class FTPConnectStatus {
			public final boolean isConnected;

			public FTPConnectStatus(boolean isConnected) {
				super();
				this.isConnected = isConnected;
			}
		}
	}

	public static class DisconnectHostTask extends
			AsyncTask<Void, Void, Boolean> {
		private final FTPClientHelper ftpClient;

		public DisconnectHostTask(FTPClientHelper ftpClient) {
			this.ftpClient = ftpClient;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// No cancellation check: once started, the helper's logout and disconnect run, and
			// their failures come back as false.
			return ftpClient.ftpDisconnect();
		}

		@Override
		protected void onPostExecute(Boolean status) {
			EventBus.getInstance().post(new OnDisconnect(status));
		}

		public class OnDisconnect {
			public final Boolean status;
			/**
			 * The helper that was disconnected, so that a subscriber can tell its own session.
			 */
			public final FTPClientHelper ftpClient = DisconnectHostTask.this.ftpClient;

			public OnDisconnect(Boolean status) {
				this.status = status;
			}
		}
	}

	public static class RetrieveDirInfoTask extends
			AsyncTask<String, Void, FTPClientHelper.DirInfo> {
		private final FTPClientHelper ftpClient;

		public RetrieveDirInfoTask(FTPClientHelper ftpClient) {
			this.ftpClient = ftpClient;
		}

		@Override
		protected FTPClientHelper.DirInfo doInBackground(String... paths) {
			if (isCancelled())
				return null;

			// A failed directory change gives null without listing; on success the server's
			// working directory stays changed for later calls on the same helper.
			boolean isDirChanged = ftpClient
					.ftpChangeWorkingDirectory(paths[0]);
			if (isDirChanged)
				return ftpClient.getWorkingDirInfo();
			else
				return null;
		}

		public class DirInfoResult {
			public final FTPClientHelper.DirInfo dirInfo;

			public DirInfoResult(FTPClientHelper.DirInfo dirInfo) {
				super();
				this.dirInfo = dirInfo;
			}
		}

		@Override
		protected void onPostExecute(FTPClientHelper.DirInfo dirInfo) {
			// dirInfo is null when the directory change or the listing failed.
			EventBus.getInstance().post(new DirInfoResult(dirInfo));
		}
	}

	public static class DownloadFileTask extends
			AsyncTask<FTPDownloadManager.FileDescription, Void, Boolean> {
		private final FTPClientHelper ftpClient;

		private FileDescription fileDescription;

		public DownloadFileTask(FTPClientHelper ftpClient) {
			this.ftpClient = ftpClient;
		}

		@Override
		protected Boolean doInBackground(FileDescription... descriptions) {
			if (isCancelled())
				return false;

			// Only the first description is used; it is kept in a field so onPostExecute can put
			// it in the result event.
			fileDescription = descriptions[0];
			// The name serves both as the remote path, relative to the server's working directory,
			// and as the local file name, e.g. "a.txt" with folder /data/x gives /data/x/a.txt.
			String srcFilePath = fileDescription.fileName;
			String destFilePath = new File(fileDescription.destinationDir,
					fileDescription.fileName).getAbsolutePath();

			return ftpClient.ftpDownload(srcFilePath, destFilePath);
		}

		@Override
		protected void onPostExecute(Boolean isDownloaded) {
			EventBus.getInstance().post(new DownloadFileResult(isDownloaded,fileDescription));
		}

		public class DownloadFileResult {
			public final Boolean isDownloaded;
			public final FileDescription fileDescription;	

			public DownloadFileResult(Boolean isDownloaded, FileDescription fileDescription) {
				super();
				this.isDownloaded = isDownloaded;
				this.fileDescription = fileDescription;
			}
		}
	}

	/**
	 * Mutable holder that the caller fills in before passing it to DownloadFileTask.execute.
	 */
	public static class FileDescription {
		public String fileName;
		public File destinationDir;
	}
}
