/*
 * Keeps monthly log files for one log category under a root directory, one file per month. Callers
 * append records through log, which queues them and starts a daemon writer thread on first use.
 * The writer drains the queue every two seconds, prefixes each record with the day and time, and
 * switches files when the month changes. maintainLog either reads a month, optionally filtered by
 * keyword and limited to the last megabytes, or overwrites it completely. releaseResource stops
 * the writer once the queue is empty.
 */
package com.ralvolor.mcs.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;

/**
 * 日志维护器<br>
 * 按月日志存储
 *
 */
public final class LogHandler implements Runnable {

    private final File dir;//日志文件根目录
    /**
     * Log category, used as the file name prefix and in the writer thread's name.
     */
    private final String name;
    /**
     * Pending StringBuffer records shared by log callers and the writer thread; each add and
     * remove locks on this list.
     */
    private final LinkedList logRecords;
    /**
     * Created by the first log call; run keeps looping in it until invalidated and drained.
     */
    private Thread writeThread;
    /**
     * Cleared by releaseResource; volatile so the writer loop sees the change without locking.
     */
    private volatile boolean
            valid = true;
    /**
     * Group of the constructing thread, so the writer joins that group rather than the group of
     * whichever thread logs first.
     */
    private final ThreadGroup threadGroup;

    /**
     * @param fileDir 日志文件根目录
     * @param name    日志种类名
     */
    public LogHandler(File fileDir, String name) {
        logRecords = new LinkedList();
        this.name = name;
        dir = fileDir;
        threadGroup = Thread.currentThread().getThreadGroup();
    }

    /**
     * 维护日志文件
     *
     * @param type       操作类型<br>
     *                   'R' 读操作<br>
     *                   'W' 写操作<br>
     * @param month      月份
     * @param logContent 操作数据：当type取'W'时,若为空,则废弃日志记录<br>
     *                   当type取'R'时,若不为空,表示搜索关键词,即只需要包含该词的行
     * @param limitLast  读操作限定：当type取'R', 表示尾部读取limitLast 兆的日志内容
     * @return 当type取'R'时,返回[日志文件路径][日志文件內容]<br>
     * 当type取'W'时,返回null
     */
    public String[] maintainLog(char type, Calendar month, String logContent, int limitLast) throws IOException {
        // Any type other than 'R' or 'W' does nothing and returns null.
        switch (type) {
            case 'R': {
                // An empty keyword counts as no keyword, and the tail is read unfiltered.
                if (logContent != null && logContent.length() > 0)
                    return readLog(month, logContent, limitLast);
                return readLog(month, limitLast);
            }
            case 'W': {
                // Replaces the month's file contents; a null logContent leaves the file truncated
                // to empty.
                clearLog(month, logContent);
                break;
            }
        }
        return null;
    }

    /**
     * 获取指定日期的日志文件
     */
    private File getLogFile(Date time, boolean create) throws IOException {
        // The yyMM pattern appends two year digits and two month digits to the name, so all
        // records of one month share one .log file.
        File f = new File(dir, name + new SimpleDateFormat("yyMM").format(time) + ".log");
        // Only writers pass create=true, so a read never leaves an empty file behind.
        if (!f.exists() && create) {
            if (!f.getParentFile().exists()) {
                f.getParentFile().mkdirs();
            }
            f.createNewFile();
        }
        return f;
    }

    /**
     * 按指定月份读取日志
     *
     * @param searchText 为空则读取全部
     * @return new String[]{日志文件路径，日志内容, 大小}
     * @throws java.io.IOException
     */
    private String[] readLog(Calendar time, String searchText, int limitLast) throws IOException {
        // A missing file yields only the path and null content, so callers get a two-element array
        // with no size.
        File f = getLogFile(time.getTime(), false);
        if (!f.exists())
            return new String[]{f.getCanonicalPath(), null};
        // Kept lines are rejoined with the platform separator because readLine strips the original
        // line endings.
        String lineSeparator = System.getProperty("line.separator");
        return readLog(f, searchText, lineSeparator, limitLast);
    }

    public static String[] readLog(File f, String searchText, String lineSeparator, int limitLastSize) throws IOException {
        if (searchText == null || searchText.length() == 0) {
            return readLog(f, limitLastSize);
        }
        FileInputStream in = new FileInputStream(f);
        StringBuffer content;
        // With a limit, only the last limitLastSize megabytes are scanned; e.g. a limit of 2 on a
        // 5 MB file skips the first 3 MB, so the first line read may be a partial record.
        if (limitLastSize > 0) {
            long cnt = f.length();
            if (cnt < 0) {
                cnt = in.available();
            }
            int max = limitLastSize * 1024 * 1024;
            if (cnt > max)
                cnt = max;
            if (f.length() > max) {
                in.skip(f.length() - max);
            }
            // Presized to the scanned byte count; the buffer still grows if needed.
            content = new StringBuffer((int) cnt);
        } else {
            content = new StringBuffer();
        }
        BufferedInputStream bis = new BufferedInputStream(in);
        // Bytes are decoded with the platform default charset.
        InputStreamReader isr = new InputStreamReader(bis);
        BufferedReader br = new BufferedReader(isr);
        try {
            // A line not starting with a tab begins a record and is kept if it contains
            // searchText; tab-led lines continue the previous record and are kept only when that
            // record matched.
            boolean lastMatched = false;
            String line;
            while ((line = br.readLine()) != null) {
                if (line.length() > 0) {
                    char c = line.charAt(0);
                    if (c == '\t') {
                        if (lastMatched) {
                            content.append(line).append(lineSeparator);
                        }
                    } else {
                        lastMatched = line.indexOf(searchText) >= 0;
                        if (lastMatched) {
                            content.append(line).append(lineSeparator);
                        }
                    }
                } else {
                    // Blank lines are kept whether or not a record matched; the separator goes
                    // before the empty line, adding one line break.
                    content.append(lineSeparator).append(line);
                }
            }
        } finally {
            // Closing the FileInputStream releases the file; the wrappers only buffer it.
            in.close();
        }
        // The third element is the whole file size in kilobytes, not the scanned part; e.g.
        // 3145728 bytes gives "3072.0".
        return new String[]{f.getCanonicalPath(), new String(content), Float.toString((int) f.length() / 1024f)};
    }

    private String[] readLog(Calendar time, int limitLast) throws IOException {
        return readLog(getLogFile(time.getTime(), false), limitLast);
    }

    /**
     * Unfiltered read of the whole file or of its last limitLastSize megabytes, decoded with the
     * default charset.
     */
    public static String[] readLog(File f, int limitLastSize) throws IOException {
        if (!f.exists())
            return new String[]{f.getCanonicalPath(), null};
        byte[] content;
        FileInputStream fis = new FileInputStream(f);
        try {
            int max;
            long cnt = f.length();
            if (cnt < 0) {
                cnt = fis.available();
            }
            if (limitLastSize > 0) {
                max = limitLastSize * 1024 * 1024;
                if (cnt > max)
                    cnt = max;
            } else max = (int) cnt;
            content = new byte[(int) cnt];
            if (f.length() > max) {
                fis.skip(f.length() - max);
            }
            // The array is sized to the tail, and the skip above has already passed everything
            // before it.
            fis.read(content);
        } finally {
            fis.close();
        }
        return new String[]{f.getCanonicalPath(), new String(content), Float.toString((int) f.length() / 1024f)};
    }

    /**
     * 记录日志
     */
    public void log(StringBuffer content) {
        // Adds lock only on the list, so callers never wait for the writer's file work, which
        // holds this.
        synchronized (logRecords) {
            logRecords.addLast(content);
        }
        // Double-checked start: the unlocked test skips the monitor once a writer exists, and the
        // locked test ensures only one is created and none after releaseResource.
        if (writeThread == null) {
            synchronized (this) {
                if (valid && writeThread == null) {
                    writeThread = new Thread(threadGroup, this, "LogHandler." + name);
                    // Daemon, so the writer never keeps the JVM alive on its own.
                    writeThread.setDaemon(true);
                    writeThread.start();
                }
            }
        }
    }

    public void run() {
        DateFormat logDateFormatter = null;
        PrintStream ps = null;
        String logFilePathLast = null;
        // Keeps going after release until the queue is empty, so records logged before
        // releaseResource are still written.
        while (valid || logRecords.size() > 0) {
            try {
                // Records are written in batches, at most about two seconds after being queued; an
                // interrupt only shortens this pause.
                Thread.sleep(2000);//每次检测前,都暂停2000毫秒
            } catch (InterruptedException ex) {
            }
            LinkedList<StringBuffer> records = logRecords;
            if (records != null && records.size() > 0) {
                if (logDateFormatter == null) {
                    // Created once and used only by this thread, since SimpleDateFormat is not
                    // shared here.
                    logDateFormatter = new SimpleDateFormat("d HH:mm:ss");
                }
                // Holding this keeps the synchronized clearLog from overwriting the file while a
                // batch is being appended.
                synchronized (this) {
                    // One timestamp per batch: every record drained in this pass gets the same
                    // time and goes to the same month file.
                    Date now = new Date();
                    try {
                        String logFilePath;
                        try {
                            logFilePath = getLogFile(now, true)
                                    .getPath();
                            // Reopens only when the month's path changes or an earlier error
                            // closed the stream; append mode keeps earlier records.
                            if (ps == null || !logFilePath.equals(logFilePathLast)) {
                                if (ps != null) {
                                    ps.close();
                                    ps = null;
                                }
                                FileOutputStream fos = new FileOutputStream(logFilePath, true);
                                logFilePathLast = logFilePath;
                                ps = new PrintStream(new BufferedOutputStream(fos));
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            // Skips this batch; the records stay queued and are retried on the
                            // next pass.
                            continue;
                        }
                        // do-while is valid because the queue was seen nonempty and only this
                        // thread removes records.
                        do {
                            StringBuffer content = null;
                            synchronized (logRecords) {
                                content = records.removeFirst();
                            }
                            // Line format: day of month, hh:mm:ss, a tab, then the record, e.g. "7
                            // 14:05:09" followed by a tab and the text.
                            ps.print(logDateFormatter.format(now));
                            ps.print('\t');
                            ps.println(content);
                        } while (records.size() > 0);
                        // Flushed per batch so that readers see the new records.
                        ps.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Dropping the stream makes the next batch reopen the file.
                        if (ps != null) {
                            ps.close();
                            ps = null;
                        }
                    }
                }
            }
        }
        if (ps != null)
            ps.close();
    }

    /**
     * 清除指定月份的日志
     *
     * @param content 替换后的内容
     * @throws java.io.IOException
     */
    private synchronized void clearLog(Calendar time, String content) throws IOException {
        // Append false truncates the month file, creating it if absent, before anything is
        // written.
        Writer fos = new FileWriter(getLogFile(time.getTime(), true).getPath(), false);
        try {
        if (content != null) {
            // Where the separator contains \r, each \n becomes \r\n and a final unterminated line
            // also gets \r\n; e.g. "a\nb" is written as "a\r\nb\r\n". Elsewhere the content is
            // written unchanged.
            if (System.getProperty("line.separator").indexOf('\r') != -1) {
                char[] chrs = content.toCharArray();
                int last = 0, i = 0;
                for (; i < chrs.length; i++) {
                    if (chrs[i] == '\n') {
                        fos.write(chrs, last, i - last);
                        fos.write('\r');
                        fos.write('\n');
                        last = i + 1;
                    }
                }
                if (last < chrs.length) {
                    fos.write(chrs, last, chrs.length - last);
                    fos.write('\r');
                    fos.write('\n');
                }
            } else
                fos.write(content);
        }
        } finally {
            fos.close();
        }
    }

    /**
     * Only ends the writer loop; after the queue drains, run closes the stream and returns, and
     * log starts no new writer.
     */
    public synchronized void releaseResource() {
        valid = false;
    }
}
