/*
 * Sends each line to logcat and appends it to a file whose path is looked up again from the
 * application context on every write. The file writes and clearLog lock the same class monitor, so
 * lines from different threads don't interleave and a delete can't cut into a write.
 */
package com.framework.xappframework.Framework;

import android.util.Log;

import com.framework.xappframework.Command.ContextHelper;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The app's log: each line goes to the Android log and to the file XApp.log in the app's files
 * folder.
 */
public class XApp {
    public static void log(String tag, String msg) {
        Log.d(tag, msg);
        writeLine("D", tag, msg);
    }

    public static void errorLog(String tag, String msg) {
        Log.e(tag, msg);
        writeLine("E", tag, msg);
    }

    public static synchronized void clearLog() {
        logFile().delete();
    }

    private static synchronized void writeLine(String level, String tag, String msg) {
        try (FileWriter writer = new FileWriter(logFile(), true)) {
            // Each line looks like "<date> <time> D/Tag: msg". The writer opens in append mode and
            // is closed after every line.
            writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + level + "/" + tag + ": " + msg + "\n");
        } catch (Exception e) {
            // A failed write is reported only to logcat. That includes a missing application
            // context, because logFile() runs inside this try.
            Log.e("XApp", "log write failed:" + e.getMessage());
        }
    }

    private static File logFile() {
        return new File(ContextHelper.getApplicationContext().getFilesDir(), "XApp.log");
    }
}
