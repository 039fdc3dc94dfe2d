/*
 * Gives each install a random UUID kept in the file INSTALLATION in the app's files directory. The
 * file is created on first use, and the read string is cached in a static field. Calls through the
 * synchronized getInstallationId cannot race to write two IDs.
 */
package app.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class InstallationId {
    public static String cachedId;

    /**
     * Returns a unique ID for the current app install.
     */
    public synchronized static String getInstallationId(Context context) {
        if (cachedId == null) {
            File installation = new File(context.getFilesDir(), "INSTALLATION");
            // On an IO or runtime failure the error is logged and reported, and the cache stays
            // null. That call returns null, and the next call retries.
            try {
                if (!installation.exists()) writeNewId(installation);
                cachedId = readFile(installation);
            } catch (IOException | RuntimeException e) {
                Log.w("Installation", e);
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        return cachedId;
    }

    public static String readFile(File file) throws IOException {
        RandomAccessFile f = new RandomAccessFile(file, "r");
        // The whole file is read into one array. new String and getBytes in writeNewId both use
        // the platform default charset.
        byte[] bytes = new byte[(int) f.length()];
        try {
            f.readFully(bytes);
        } finally {
            f.close();
        }
        return new String(bytes);
    }

    public static void writeNewId(File installation) throws IOException {
        try (FileOutputStream out = new FileOutputStream(installation)) {
            String id = UUID.randomUUID().toString();
            out.write(id.getBytes());
        }
    }
}
