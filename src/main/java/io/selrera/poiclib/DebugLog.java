/*
 * Buffers timestamped debug lines and appends them to one text file per day in a private app
 * directory, and can pack those files plus caller metadata into a zip byte array. log captures the
 * caller's thread name and time, then posts a task to the supplied TimerInterface that adds the
 * entry to a shared buffer. The first entry added to an empty buffer schedules flushTask ten
 * seconds later, which writes every buffered line and empties the buffer. exportLogs forces a
 * flush on the timer before zipping. A cleanup task runs at construction and then repeats on the
 * timer.
 */
package io.selrera.poiclib;

import android.content.Context;
import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.joda.time.DateTime;

class DebugLog {
    private Context context;
    /**
     * Filled and drained only by tasks run on the timer or by exportLogs on the timer thread, and
     * has no locking of its own.
     */
    private LinkedList<Pair<DateTime, String>> pendingEntries = new LinkedList<>();
    private TimerInterface timer;
    private File currentFile = null;
    private FileOutputStream outputStream = null;
    /**
     * The -1 start value, together with the null file, makes the first flush open a file.
     */
    private int currentDay = -1;

    static final Utils.Logger logger = Utils.Logger.getLogger(DebugLog.class);

    Runnable flushTask = new Runnable() {
        @Override
        public void run() {
            File dir = context.getDir("BLE-log", Context.MODE_PRIVATE);
            dir.mkdirs();
            for (Pair<DateTime, String> pair : pendingEntries) {
                // A new file is opened when an entry's day of month differs from the open file's;
                // entries are written in order, so a batch spanning midnight is split across two
                // files.
                if (pair.first.dayOfMonth().get() != currentDay || currentFile == null) {
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    currentDay = pair.first.dayOfMonth().get();
                    // The name is year-month-day.txt with month and day padded to two digits, e.g.
                    // month 3 becomes "03" while month 11 stays "11".
                    currentFile = new File(dir, pair.first.getYear() + "-" + (String.valueOf(pair.first.getMonthOfYear()).length() == 1 ? "0" + String.valueOf(pair.first.getMonthOfYear()) : String.valueOf(pair.first.getMonthOfYear())) + "-" + (String.valueOf(pair.first.getDayOfMonth()).length() == 1 ? "0" + String.valueOf(pair.first.getDayOfMonth()) : String.valueOf(pair.first.getDayOfMonth())) + ".txt");
                    try {
                        // Append mode keeps lines already written to that day's file, including
                        // ones from earlier instances.
                        outputStream = new FileOutputStream(currentFile, true);
                    } catch (FileNotFoundException e) {
                        throw new RuntimeException(e);
                    }
                }
                try {
                    // Each line is the time as HH:mm:ss.SSS, a space, the entry text and CRLF,
                    // encoded with the platform default charset.
                    outputStream.write((pair.first.toString("HH:mm:ss.SSS") + " " + pair.second + "\r\n").getBytes());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // A failed write only skips that line, but a failed open throws before this point and
            // leaves the whole buffer in place.
            pendingEntries.clear();
        }
    };

    // Deletes log files older than four days, then reschedules itself every twelve hours
    Runnable cleanupTask = new Runnable() {
        @Override
        public void run() {
            File[] files = context.getDir("BLE-log", Context.MODE_PRIVATE).listFiles();
            if (files != null) {
                long cutoff = System.currentTimeMillis() - 86400000L * 4;
                for (File file : files) {
                    if (file.lastModified() < cutoff) {
                        file.delete();
                    }
                }
            }
            // Rescheduling happens even when the directory listing returns null.
            timer.postDelayed(this, 86400000L / 2);
        }
    };

    public DebugLog(Context context, TimerInterface timer) {
        this.context = context;
        this.timer = timer;
        // Runs the first cleanup on the constructing thread; that run also schedules the
        // twelve-hour repetition on the timer.
        cleanupTask.run();

        log(null, "Logging started", null);
    }

    public final void logBytes(String prefix, String message, byte[] value) {
        log(prefix, message, Utils.bytesToString(value));
    }

    public final void log(final String prefix, final String value, final String value2) {
        // Logged right away to the general logger, where null parts print as "null", unlike the
        // file line, which omits a null prefix or value2.
        logger.debug(Thread.currentThread().getName() + " " + prefix + " " + value + " " + value2);

        final String threadName = Thread.currentThread().getName();
        // The time and thread are taken on the calling thread, so file entries show when log was
        // called, not when the timer got to the task.
        final DateTime timestamp = new DateTime();
        timer.postDelayed(new Runnable() {
            @Override
            public void run() {
                pendingEntries.add(Pair.create(timestamp, threadName + (prefix != null ? " " + prefix : "") + " " + value + (value2 != null ? " " + value2 : "")));
                // A size of 1 means the buffer was empty, so only the first entry of a batch
                // schedules a flush; later entries are written by that pending flush.
                if (pendingEntries.size() == 1) {
                    timer.postDelayed(flushTask, 10000);
                }
            }
        }, 0);
    }

    public final byte[] exportLogs(String metainfo) {
        // On the timer thread the flush runs inline, because posting it and waiting there would
        // block the very thread that has to run it.
        if (timer.isRunningOnTimerThread()) {
            flushTask.run();
        } else {
            final CountDownLatch latch = new CountDownLatch(1);
            timer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    flushTask.run();
                    latch.countDown();
                }
            }, 0);
            try {
                // Waits at most ten seconds; after a timeout or interruption, zipping goes ahead
                // with whatever is already on disk.
                latch.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            ZipOutputStream zipOutputStream = new ZipOutputStream(outputStream);

            ZipEntry zipEntry = new ZipEntry("metainfo.txt");
            zipEntry.setTime(System.currentTimeMillis());
            zipOutputStream.putNextEntry(zipEntry);
            // A null metainfo throws NullPointerException here.
            zipOutputStream.write(metainfo.getBytes());
            zipOutputStream.closeEntry();

            File[] files = context.getDir("BLE-log", Context.MODE_PRIVATE).listFiles();
            if (files != null) {
                for (File file : files) {
                    logger.debug("File " + file.getName());
                    zipEntry = new ZipEntry(file.getName());
                    zipEntry.setTime(file.lastModified());
                    zipOutputStream.putNextEntry(zipEntry);
                    FileInputStream fileInputStream = new FileInputStream(file);
                    // The whole file is read into one buffer sized by its length; the loop repeats
                    // because read may return fewer bytes than asked, and stops at end of file.
                    byte[] buf = new byte[(int) (file.length())];
                    for (int offset = 0; offset < buf.length; ) {
                        int written = fileInputStream.read(buf, offset, buf.length - offset);
                        if (written == -1) break;
                        offset += written;
                    }
                    fileInputStream.close();
                    zipOutputStream.write(buf);
                    zipOutputStream.closeEntry();
                }
            }

            zipOutputStream.close();
            return outputStream.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The scheduler for all buffered work; isRunningOnTimerThread lets exportLogs decide between
     * flushing inline and posting the flush and waiting.
     */
    public interface TimerInterface {
        void postDelayed(Runnable runnable, long time);
        boolean isRunningOnTimerThread();
    }
}
