/*
 * Collects one call's log lines in memory and appends them to that day's file in a single write
 * when end is called. begin records the start time that end reports as elapsed milliseconds. end
 * then clears the buffer so the same object can log the next call.
 */
package com.foeris.y.common.log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 一次调用的文件日志单元：begin 开始，info/warn 记录过程，end 结束时把整段写入
 * 根目录 + 目录 下的当天文件（[文件名_]yyyyMMdd.log），同一次调用的内容不会与其他调用交错。
 */
public class FileLogUnity {
	private final String contentTarget;
	private final File dir;
	private final String fileName;
	private final StringBuilder content = new StringBuilder();
	private long beginTime;

	/**
	 * @param contentTarget 日志内容目标（写在每行前）
	 * @param rootPath      日志根目录
	 * @param dirName       根目录下的子目录，如 /wcsHttp/publichTask
	 * @param fileName      文件名前缀，可为空串
	 */
	public FileLogUnity(String contentTarget, String rootPath, String dirName, String fileName) {
		this.contentTarget = contentTarget;
		// Plain string concatenation, so one of the two parts must supply the separator, e.g.
		// "/logs" + "/wcsHttp".
		this.dir = new File(rootPath + dirName);
		this.fileName = fileName;
	}

	public void begin(String text) {
		beginTime = System.currentTimeMillis();
		line("BEGIN", text);
	}

	public void info(String text) {
		line("INFO", text);
	}

	public void warn(String text) {
		line("WARN", text);
	}

	/**
	 * 记录结束和耗时，并写入文件；写文件失败只打印到标准错误，不影响调用本身
	 */
	public void end(String text) {
		line("END", (System.currentTimeMillis() - beginTime) + "ms " + text);
		String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
		// With prefix "task" the name is "task_" plus the day and ".log"; a null or empty prefix
		// leaves just the day.
		String name = (fileName == null || fileName.isEmpty() ? "" : fileName + "_") + day + ".log";
		try {
			// Missing directories are created first, and APPEND adds to an existing day file.
			Files.createDirectories(dir.toPath());
			Files.write(new File(dir, name).toPath(), content.toString().getBytes(StandardCharsets.UTF_8),
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException e) {
			System.err.println("log " + dir + "/" + name + ": " + e);
		}
		// Cleared even when the write failed, so those lines are dropped.
		content.setLength(0);
	}

	private void line(String level, String text) {
		content.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()))
				.append(' ').append(level).append(" [").append(contentTarget).append("] ")
				.append(text).append(System.lineSeparator());
	}
}
