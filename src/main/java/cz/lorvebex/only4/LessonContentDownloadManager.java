/*
 * Fetches one lesson's folder from an FTP host into app-internal storage, or only checks that it
 * would fit. Each public entry runs only when idle: it shows an indeterminate dialog, registers on
 * the event bus and starts an async connect. Results come back as bus events in a chain of
 * onConnectHost, then onRetrieveDirInfo, then one onDownloadFile per file, and each handler starts
 * the next task. The state field chooses what follows the host listing: a full download, a repair
 * of missing or wrong-sized files, or a memory check only. Shared preferences record an
 * interrupted download with its lesson number, and mark a lesson done once its local size matches
 * the host. tearDown returns everything to idle.
 */
package cz.lorvebex.only4;

import static cz.lorvebex.only4.DebugLog.TAG;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import co.elnolix.net.ftp.FTPClientHelper;
import co.elnolix.net.ftp.FTPDownloadManager;
import co.elnolix.otto.EventBus;
import co.elnolix.utils.mem.MemoryStats;

import com.squareup.otto.Subscribe;

import cz.lorvebex.only4.app.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Download manager for Lesson Content files
 */
public class LessonContentDownloadManager extends FTPDownloadManager {

    /**
     * Listener for Lesson Content Download responses
     */
    public interface LessonContentDownloadManagerListener {
        /**
         * Called when a run ends: on success, after an error dialog, when the user cancels, or
         * when a restore finds nothing to fetch.
         */
        void onDownloadFinished(LessonContentDownloadManager downloadManager);
        /**
         * Called only by a checking run, once the host folder fits in free memory; the manager is
         * already idle by then.
         */
        void onDownloadProceed(LessonContentDownloadManager downloadManager);
    }

    private static final String DIALOG_FRAGMENT_TAG = "dialog";
    /**
     * Extra attempts after a failed file; with 1, a file is tried at most twice and then skipped.
     */
    private static final int FILE_DOWNLOAD_RETRIES = 1;

    /**
     * Set by each public entry; it chooses both the host folder and the local folder.
     */
    private int lessonNumber;
    private final FTPClientHelper ftpClient;

    private final FragmentActivity context;
    private LessonContentDownloadManagerListener listener;
    /**
     * Retries left for the current file, reset to FILE_DOWNLOAD_RETRIES whenever downloadFileIdx
     * moves on.
     */
    private int repeatCount;

    // internal variables
    private State state = State.IDLE;
    /**
     * Handles of pending async tasks; each is nulled when its result event arrives, so tearDown
     * cancels only tasks still running.
     */
    private ConnectHostTask connectHostTask;
    private RetrieveDirInfoTask retrieveDirInfoTask;
    private DownloadFileTask downloadFileTask;

    /**
     * Bytes this run must fetch; it is compared with free memory, and zero is treated as a host
     * error.
     */
    private long sizeToDownload;
    /**
     * Names in download order, walked by downloadFileIdx.
     */
    private List<String> filesToDownload;
    private DialogFragment dialogFragment;
    private File destinationDirectory;
    /**
     * Latest host listing, used by the restore checks and by the size check after the last file.
     */
    private FTPClientHelper.DirInfo dirInfo;
    /**
     * Moves on after a success or after retries run out, while downloadedCount grows only on
     * success, so the two differ once a file has been skipped.
     */
    private int downloadFileIdx;
    private int downloadedCount = 0;

    /**
     * Names still to fetch, with the total host size of just those files.
     */
    private class MissingFiles {
        public final List<String> filesToDownload;
        public final long sizeToDownload;

        public MissingFiles(List<String> filesToDownload, long sizeToDownload) {
            this.filesToDownload = filesToDownload;
            this.sizeToDownload = sizeToDownload;
        }
    }

    private enum State {
        IDLE, DOWNLOADING, CHECKING, RESTORING;
    }

    /**
     * TAG is set on the helper class itself, so every FTPClientHelper logs under this tag.
     */
    public LessonContentDownloadManager(FragmentActivity context) {
        super();
        this.context = context;
        this.ftpClient = new FTPClientHelper();
        FTPClientHelper.TAG = TAG;
    }

    public void setListener(LessonContentDownloadManagerListener listener) {
        this.listener = listener;
    }

    /**
     * Starts a checking run, which ends in onDownloadProceed or an error dialog and leaves the
     * download preferences as they were.
     */
    public void checkAvailableMemory(int lessonNum) {
        if (state != State.IDLE) {
            Log.d(TAG, getClass().getSimpleName() + " already in progress, ignoring!");
        } else {
            Log.d(TAG,
                    getClass().getSimpleName() + ".checkAvailableMemory - lesson " + lessonNum);
            state = State.CHECKING;
            lessonNumber = lessonNum;
            showDialogAndConnect();
        }
    }

    /**
     * Fetches every host file whose name stays inside the lesson folder, whatever is already on
     * disk.
     */
    public void download(int lessonNum) {
        if (state != State.IDLE) {
            Log.d(TAG, getClass().getSimpleName() + " already in progress, ignoring!");
        } else {
            Log.d(TAG,
                    getClass().getSimpleName() + ".download - lesson " + lessonNum);
            state = State.DOWNLOADING;
            lessonNumber = lessonNum;
            showDialogAndConnect();
        }
    }

    /**
     * Registers before starting the connect task so the connect result has a receiver; the
     * dialog's button ends the run through tearDown.
     */
    private void showDialogAndConnect() {
        EventBus.getInstance().register(this);
        connectHost();
        IndeterminateProgressDialogFragment frag = new IndeterminateProgressDialogFragment();
        frag.setListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onDownloadFinished(LessonContentDownloadManager.this);
                tearDown();
            }
        });
        showDialogFragment(frag);
    }

    /**
     * Fetches only missing or wrong-sized files, and refetches everything when nothing is missing
     * but the folder total still differs from the host.
     */
    public void restore(int lessonNum) {
        if (state != State.IDLE) {
            Log.d(TAG, getClass().getSimpleName() + " already in progress, ignoring!");
        } else {
            Log.d(TAG,
                    getClass().getSimpleName() + ".restore lesson " + lessonNum);
            state = State.RESTORING;
            lessonNumber = lessonNum;
            showDialogAndConnect();
        }
    }

    /**
     * If a download or restore is running, stores the interrupted flag with the lesson number;
     * when idle or only checking, clears both. commit writes them at once, before tearDown runs.
     */
    public void dismiss() {
        Log.d(TAG, getClass().getSimpleName() + ".dismiss");
        SharedPreferences prefs = context.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (state == State.IDLE || state == State.CHECKING) {
            editor.putBoolean(AppConstants.PREFS_DOWNLOAD_IRQ_KEY, false);
            editor.putInt(AppConstants.PREFS_DOWNLOAD_LESSON_NUM, -1);
            editor.commit();
        } else {
            Log.d(TAG, "WARNING: dismissed in state " + state);
            editor.putBoolean(AppConstants.PREFS_DOWNLOAD_IRQ_KEY, true);
            editor.putInt(AppConstants.PREFS_DOWNLOAD_LESSON_NUM, lessonNumber);
            editor.commit();
        }
        tearDown();
    }

    /**
     * State becomes IDLE first, so the public entries accept a new run straight away. It may run
     * twice for one run; the second unregister throws IllegalArgumentException, which is caught.
     * Tasks are cancelled without interrupting them, and events posted after the unregister are
     * not delivered here.
     */
    private void tearDown() {
        Log.d(TAG, getClass().getSimpleName() + ".tearDown");
        state = State.IDLE;
        dismissDialogFragment(dialogFragment);
        dialogFragment = null;
        try {
            EventBus.getInstance().unregister(this);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "already unregistered on EventBus!");
        }
        if (ftpClient.isConnected()) disconnectHost();
        if (connectHostTask != null) {
            connectHostTask.cancel(false);
            connectHostTask = null;
        }
        if (retrieveDirInfoTask != null) {
            retrieveDirInfoTask.cancel(false);
            retrieveDirInfoTask = null;
        }
        if (downloadFileTask != null) {
            downloadFileTask.cancel(false);
            downloadFileTask = null;
        }
    }

    /**
     * The connect task has finished, so its handle is cleared before tearDown could try to cancel
     * it.
     */
    @Subscribe
    public void onConnectHost(ConnectHostTask.FTPConnectStatus status) {
        connectHostTask = null;
        Log.d(TAG, getClass().getSimpleName() + ".onConnectHost " + status.isConnected);
        if (status.isConnected) {
            retrieveDirInfo();
        } else {
            tearDownAndErrorDialog(context.getString(R.string.alert_dialog_connect_error_title), context.getString(R.string.alert_dialog_connect_err_msg));
        }
    }

    /**
     * A null listing means the lesson folder does not exist on the host.
     */
    @Subscribe
    public void onRetrieveDirInfo(RetrieveDirInfoTask.DirInfoResult result) {
        Log.d(TAG, getClass().getSimpleName() + ".onRetrieveDirInfo");
        retrieveDirInfoTask = null;
        if (result.dirInfo != null) {
            dirInfo = result.dirInfo;
            switch (state) {
                case DOWNLOADING:
                    // dirInfo.size is the size of the whole host folder, not only of the names
                    // kept here.
                    filesToDownload = extractFilesToDownload(dirInfo.files);
                    sizeToDownload = dirInfo.size;
                    checkAvailableMemAndDownload();
                    break;
                case RESTORING:
                    checkWhatMissingAndDownload();
                    break;
                case CHECKING:
                    sizeToDownload = dirInfo.size;
                    checkAvailableMem();
                    break;
                default:
                    Log.e(TAG, getClass().getSimpleName() + ".onRetrieveDirInfo incorrect state!");
                    break;
            }
        } else {
            Log.e(TAG,
                    getClass().getSimpleName() + " ERROR: " + AppConstants.getFTPHostDirName(lessonNumber) + " dir does not exist!");
            tearDownAndErrorDialog(context.getString(R.string.alert_dialog_host_error_title), context.getString(R.string.alert_dialog_host_err_msg));
        }
    }

    /**
     * Three cases: a missing local folder leads to a full download; missing or wrong-sized files
     * are fetched alone; otherwise the folder totals decide. For example, host a(100) and b(200)
     * with only a(100) on disk gives missing [b] and size 200.
     */
    private void checkWhatMissingAndDownload() {
        File lessonDir = getFileDirForLesson(lessonNumber);
        Log.d(TAG, getClass().getSimpleName() + ".checkWhatMissingAndDownload " + lessonNumber + " exists " + lessonDir.exists());
        if (lessonDir.exists()) {
            String fileNames[] = lessonDir.getAbsoluteFile().list();
            Log.d(TAG, getClass().getSimpleName() + ".restore content of " + lessonDir.getName() + " size " + fileNames.length);
            MissingFiles results = findMissingFiles(fileNames, dirInfo.files);
            List<String> missingFiles = results.filesToDownload;
            if (missingFiles.size() > 0) {
                Log.d(TAG, "missing " + missingFiles.size() + " files");
                this.filesToDownload = missingFiles;
                this.sizeToDownload = results.sizeToDownload;
                checkAvailableMemAndDownload();
            } else if (lessonDirHasDifferentSize(lessonDir)) {
                Log.d(TAG, "dir has different size - downloading complete dir!");
                deleteDirectory(lessonDir);
                this.filesToDownload = extractFilesToDownload(dirInfo.files);
                this.sizeToDownload = dirInfo.size;
                checkAvailableMemAndDownload();
            } else {
                // Nothing to fetch, so the lesson is marked downloaded and the interrupted flag is
                // cleared.
                if (listener != null) listener.onDownloadFinished(LessonContentDownloadManager.this);
                tearDown();
                SharedPreferences prefs = context.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(AppConstants.PREFS_DOWNLOAD_IRQ_KEY, false);
                editor.putInt(AppConstants.PREFS_DOWNLOAD_LESSON_NUM, -1);
                editor.putBoolean(AppConstants.getPrefsLessonDownloadStateKey(lessonNumber), true);
                editor.commit();
                Log.d(TAG, "nothing to download!");
            }
        } else {
            Log.d(TAG, "dir doesn't exists - downloading complete dir!");
            this.filesToDownload = extractFilesToDownload(dirInfo.files);
            this.sizeToDownload = dirInfo.size;
            checkAvailableMemAndDownload();
        }
    }

    /**
     * Sums the lengths of plain files only, ignoring subfolders, and compares that with the host
     * sizes of valid names.
     */
    private boolean lessonDirHasDifferentSize(File dir) {
        File files[] = dir.listFiles();
        long memSize = 0;
        for (File f: files) {
            if (f.isFile()) memSize += f.length();
        }
        // Host files with invalid names are never downloaded, so they don't count.
        long hostSize = 0;
        for (FTPClientHelper.FileInfo fi: dirInfo.files) {
            if (isFileInDir(dir, fi.name)) hostSize += fi.size;
        }
        Log.d(TAG, "mem size: " + memSize + " vs host size: " + hostSize);
        return memSize != hostSize;
    }

    /**
     * Walks the host list. Invalid names are skipped, and names absent locally are added with
     * their host size. A name present with a different length is deleted and added again, so a(50)
     * against host a(100) adds 100.
     */
    private MissingFiles findMissingFiles(String[] memFiles, List<FTPClientHelper.FileInfo> hostFiles) {
        List<String> missingFiles = new ArrayList<>();
        long size = 0;
        File lessonDir = getFileDirForLesson(lessonNumber);
        for (FTPClientHelper.FileInfo fi: hostFiles) {
            if (!isFileInDir(lessonDir, fi.name)) {
                Log.e(TAG, getClass().getSimpleName() + " skipping invalid file name " + fi.name);
                continue;
            }
            int idx = indexOfNameInFileNameList(fi.name, memFiles);
            if (idx == -1) {
                missingFiles.add(fi.name);
                size += fi.size;
            } else {
                File file = new File(getFileDirForLesson(lessonNumber).getAbsolutePath(), memFiles[idx]);
                // Any length mismatch counts, such as a file cut short by an interrupted download;
                // the name is queued again even if deletion failed.
                if (file.exists() && file.length() != fi.size) {
                    Log.e(TAG, "**** zero length file " + file.getName());
                    if (file.delete())
                        Log.d(TAG, "**** deleted " + file.getName());
                    else
                        Log.e(TAG, getClass().getSimpleName() + " FATAL ERROR: zero file not deleted!");
                    missingFiles.add(file.getName());
                    size += fi.size;
                }
            }
        }
        return new MissingFiles(missingFiles, size);
    }

    /**
     * Keeps host order and drops names that would land outside the lesson folder.
     */
    private List<String> extractFilesToDownload(List<FTPClientHelper.FileInfo> allFiles) {
        List<String> fileNames = new ArrayList<>(allFiles.size());
        File lessonDir = getFileDirForLesson(lessonNumber);
        for (FTPClientHelper.FileInfo s: allFiles) {
            if (isFileInDir(lessonDir, s.name)) {
                fileNames.add(s.name);
            } else {
                Log.e(TAG, getClass().getSimpleName() + " skipping invalid file name " + s.name);
            }
        }
        return fileNames;
    }

    /**
     * The canonical path resolves ".." and links, and a name passes only if its parent is exactly
     * the lesson folder. So "../x" resolves above the folder and "sub/x" to a subfolder, and both
     * return false, as does an I/O error.
     */
    private boolean isFileInDir(File dir, String fileName) {
        if (fileName == null) return false;
        try {
            File parent = new File(dir, fileName).getCanonicalFile().getParentFile();
            return parent != null && parent.equals(dir.getCanonicalFile());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Exact, case-sensitive match giving the first index, or -1 when absent.
     */
    private int indexOfNameInFileNameList(String fileName, String[] fileList) {
        for (int i = 0; i < fileList.length; i++) {
            if (fileList[i].equals(fileName)) return i;
        }
        return -1;
    }

    /**
     * Zero bytes counts as a host error. With enough memory, the indeterminate dialog becomes a
     * progress bar whose maximum is the file count, the counters are reset, the first file starts
     * and the interrupted flag is set. The flag stays set until a later path clears it.
     */
    private void checkAvailableMemAndDownload() {
        if (sizeToDownload == 0) {
            tearDownAndErrorDialog(context.getString(R.string.alert_dialog_host_error_title),
                    context.getString(R.string.alert_dialog_host_err_msg));
        } else if (isAvailableMemory()) {
            dismissDialogFragment(dialogFragment);
            ProgressBarDialogFragment frag = new ProgressBarDialogFragment();
            frag.setMax(filesToDownload.size());
            frag.setClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.onDownloadFinished(LessonContentDownloadManager.this);
                    tearDown();
                }
            });
            showDialogFragment(frag);
            // Creates the folder when the listing showed it was absent or it was deleted for a
            // full refetch.
            destinationDirectory = makeDirForLesson(lessonNumber);
            downloadFileIdx = 0;
            downloadedCount = 0;
            repeatCount = FILE_DOWNLOAD_RETRIES;
            downloadFile();
            SharedPreferences prefs = context.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(AppConstants.PREFS_DOWNLOAD_IRQ_KEY, true);
            editor.putInt(AppConstants.PREFS_DOWNLOAD_LESSON_NUM, lessonNumber);
            editor.commit();
        } else {
            // Not enough room: the run ends and any interrupted-download record is cleared.
            tearDownAndErrorDialog(context.getString(R.string.alert_dialog_mem_error_title),
                    context.getString(R.string.alert_dialog_mem_err_msg));
            SharedPreferences prefs = context.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(AppConstants.PREFS_DOWNLOAD_IRQ_KEY, false);
            editor.putInt(AppConstants.PREFS_DOWNLOAD_LESSON_NUM, -1);
            editor.commit();
        }
    }

    /**
     * The listener is told first, then the run is torn down, then an alert with one button that
     * only closes it is shown.
     */
    private void tearDownAndErrorDialog(String title, String msg) {
        listener.onDownloadFinished(LessonContentDownloadManager.this);
        tearDown();
        dismissDialogFragment(dialogFragment);

        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(title);
        alert.setMessage(msg);
        alert.setPositiveButton(R.string.alert_dialog_cancel, null);
        alert.create().show();
    }

    /**
     * The run is torn down before onDownloadProceed, so the listener can start a new run at once
     * while state is IDLE.
     */
    private void checkAvailableMem() {
        if (sizeToDownload == 0) {
            tearDownAndErrorDialog(context.getString(R.string.alert_dialog_host_error_title),
                    context.getString(R.string.alert_dialog_host_err_msg));
        } else {
            if (isAvailableMemory()) {
                tearDown();
                listener.onDownloadProceed(LessonContentDownloadManager.this);
            } else {
                tearDownAndErrorDialog(context.getString(R.string.alert_dialog_mem_error_title),
                        context.getString(R.string.alert_dialog_mem_err_msg));
            }
        }
    }

    /**
     * Deletes children depth-first, because File.delete removes only empty folders; the result is
     * that of deleting dir itself.
     */
    private boolean deleteDirectory(File dir) {
        if (dir.exists()) {
            File[] files = dir.listFiles();
            if (files == null) return true;
            for(int i=0; i < files.length; i++) {
                if(files[i].isDirectory()) {
                    deleteDirectory(files[i]);
                } else {
                    files[i].delete();
                }
            }
        }
        return(dir.delete());
    }

    /**
     * Success counts the file, updates the bar and moves on. A failure deletes the partial file
     * and retries the same index while repeatCount is above zero; after that the file is skipped.
     * With one retry, a second failure moves the index on and leaves the bar short of its maximum.
     */
    @Subscribe
    public void onDownloadFile(DownloadFileTask.DownloadFileResult result) {
        downloadFileTask = null;
        if (result.isDownloaded) {
            downloadedCount++;
            ((ProgressBarDialogFragment)dialogFragment).setProgress(downloadedCount);
            downloadFileIdx++;
            repeatCount = FILE_DOWNLOAD_RETRIES;
            Log.d(TAG, "file " + result.fileDescription.fileName +  " " + downloadedCount + " out of " + filesToDownload.size() + " saved in " + result.fileDescription.destinationDir);
        } else {
            Log.e(TAG, "file " + result.fileDescription.fileName +  " download failed!");
            if (repeatCount > 0) {
                repeatCount--;
                File file = new File(getFileDirForLesson(lessonNumber).getAbsolutePath(), result.fileDescription.fileName);
                if (file.exists()) {
                    if (file.delete())
                        Log.d(TAG, ">>> deleted " + file.getName());
                    else
                        Log.e(TAG, getClass().getSimpleName() + " RETRY ERROR: zero file not deleted!");
                } else {
                    Log.e(TAG, getClass().getSimpleName() + " RETRY ERROR: file does not exist!");
                }
                Log.d(TAG, ">>> retrying download of file " + result.fileDescription.fileName);
            } else {
                downloadFileIdx++;
                repeatCount = FILE_DOWNLOAD_RETRIES;
            }
        }
        // More files remain, so the next one starts on the same connection.
        if (downloadFileIdx < filesToDownload.size()) {
            downloadFile();
        } else {
            Log.d(TAG, "download finished!");
            // All files handled; the local folder total is checked against the host.
            if (lessonDirHasDifferentSize(getFileDirForLesson(lessonNumber))) {
                Log.e(TAG, "Dir size check error!");
                if (downloadedCount < filesToDownload.size()) {
                    // A file failed after its retries; restoring would only fail on it again.
                    tearDownAndErrorDialog(context.getString(R.string.alert_dialog_host_error_title),
                            context.getString(R.string.alert_dialog_host_err_msg));
                } else {
                    // Every file arrived but the totals still differ, so the run restarts as a
                    // restore. State must be IDLE or restore ignores the call, and the unregister
                    // comes first because restore registers again. The new dialog replaces the bar
                    // because both use one tag.
                    Log.d(TAG, " trying to restore");
                    state = State.IDLE;
                    EventBus.getInstance().unregister(this);
                    restore(lessonNumber);
                }
            } else {
                // Success: the lesson is marked downloaded and the interrupted flag cleared.
                // tearDown follows when the disconnect event reaches onDisconnect.
                if (listener != null) listener.onDownloadFinished(LessonContentDownloadManager.this);
                disconnectHost();
                SharedPreferences prefs = context.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(AppConstants.PREFS_DOWNLOAD_IRQ_KEY, false);
                editor.putInt(AppConstants.PREFS_DOWNLOAD_LESSON_NUM, -1);
                editor.putBoolean(AppConstants.getPrefsLessonDownloadStateKey(lessonNumber), true);
                editor.commit();
            }
        }
    }

    /**
     * On the success path, this event is what finally reaches tearDown.
     */
    @Subscribe
    public void onDisconnect(DisconnectHostTask.OnDisconnect discon) {
        // A manager torn down just before this one started may still be disconnecting.
        if (discon.ftpClient != ftpClient) return;
        Log.d(TAG, getClass().getSimpleName() + ".onDisconnect status: " + discon.status);
        tearDown();
    }

    /**
     * Integer.getInteger falls back to the default port when the property is missing or not a
     * number.
     */
    private void connectHost() {
        // The host and port can be pointed elsewhere with the system properties only4.ftp.host and
        // only4.ftp.port.
        connectHostTask = new ConnectHostTask(ftpClient, new FTPConfig(System.getProperty("only4.ftp.host", AppConstants.FTP_HOST),
                AppConstants.FTP_USERNAME, AppConstants.FTP_PASSWORD, Integer.getInteger("only4.ftp.port", AppConstants.FTP_PORT)));
        connectHostTask.execute();
    }

    private void retrieveDirInfo() {
        retrieveDirInfoTask = new RetrieveDirInfoTask(ftpClient);
        // The host folder name comes only from the lesson number.
        retrieveDirInfoTask.execute(AppConstants.getFTPHostDirName(lessonNumber));
    }

    /**
     * Needs downloadFileIdx within filesToDownload; the result comes back in onDownloadFile.
     */
    private void downloadFile() {
        FileDescription fd = new FileDescription();
        fd.fileName = filesToDownload.get(downloadFileIdx);
        fd.destinationDir = destinationDirectory;
        downloadFileTask = new DownloadFileTask(ftpClient);
        downloadFileTask.execute(fd);
    }

    private void disconnectHost() {
        // The result arrives as an OnDisconnect event.
        new DisconnectHostTask(ftpClient).execute();
    }

    /**
     * Any fragment under the shared tag is removed in the same transaction, so at most one of
     * these dialogs shows. The new one is kept for a later dismiss.
     */
    private void showDialogFragment(DialogFragment frag) {
        FragmentTransaction ft = context.getSupportFragmentManager().beginTransaction();
        Fragment prev = context.getSupportFragmentManager().findFragmentByTag(DIALOG_FRAGMENT_TAG);
        if (prev != null) {
            ft.remove(prev);
        }
        frag.show(ft, DIALOG_FRAGMENT_TAG);
        dialogFragment = frag;
    }

    private void dismissDialogFragment(DialogFragment frag) {
        // Null when no dialog is showing, for example after tearDown.
        if (frag != null) frag.dismiss();
    }

    private File makeDirForLesson(int lessonNum) {
        File lessonDir = getFileDirForLesson(lessonNum);
        // mkdir makes only the last level, and a failure is only logged; each file then fails and
        // goes through the retry path.
        if (!lessonDir.exists() && !lessonDir.mkdir()) {
            Log.e(TAG, "Directory " + lessonDir.getAbsolutePath() + " not created!");
        }
        return lessonDir;
    }

    private File getFileDirForLesson(int lessonNum) {
        // Builds the path under the internal files folder without creating anything.
        return new File(context.getFilesDir(), AppConstants.getInternalStorageDirName(lessonNum));
    }

    private boolean isAvailableMemory() {
        long memFree = MemoryStats.getAvailableInternalMemorySize();
        if (sizeToDownload == 0) Log.e(TAG, "ERROR: sizeToDownload is zero!");
        Log.d(TAG, "sufficient mem " + MemoryStats.formatSize(memFree) + " to download files size " + MemoryStats.formatSize(sizeToDownload));
        // Strictly less: needing 500 MB with exactly 500 MB free counts as not enough.
        return sizeToDownload < memFree;
    }
}
