package co.elnolix.utils.mem;

import android.os.Environment;
import android.os.StatFs;

import java.util.Locale;

public class MemoryStats {

    /**
     * Free bytes of internal storage (the data partition) that the app may use.
     */
    public static long getAvailableInternalMemorySize() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    }

    /**
     * For logs: 1536 gives "1.5 KB".
     */
    public static String formatSize(long size) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double value = size;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }
}
