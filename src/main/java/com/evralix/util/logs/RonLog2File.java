/*
 * Keeps one lazily created instance whose synchronized saveData opens the file in append mode on
 * each call and writes one timestamped line, so concurrent callers can't interleave; write
 * failures go to RonLog instead of being thrown.
 */
package com.evralix.util.logs;

import com.evralix.config.GduConfig;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The SDK's log file, BaseDirectory/log/sdk_log.txt. Lines are written only while the local log
 * is switched on (GduDroneApi.isRecordLog2SD).
 */
public class RonLog2File {

    private static RonLog2File single;

    /**
     * Checked on every saveData call; while false nothing is written and no folder is created.
     */
    public static boolean saveLog;

    /**
     * SimpleDateFormat isn't thread-safe; it is used only inside the synchronized saveData.
     */
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    public static synchronized RonLog2File getSingle() {
        if (single == null)
            single = new RonLog2File();
        return single;
    }

    public synchronized void saveData(String msg) {
        if (!saveLog || GduConfig.BaseDirectory == null)
            return;
        File file = new File(GduConfig.BaseDirectory, "log/sdk_log.txt");
        // Creates the log folder on the first write; FileWriter can't create missing parent
        // folders.
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(format.format(new Date()) + " " + msg + "\n");
        } catch (IOException e) {
            RonLog.LogE("RonLog2File: " + e.getMessage());
        }
    }
}
