/*
 * Appends level-filtered records to one file per day, named by expanding the date parts of a
 * pattern. Each log call resolves the file for the current time and reopens the stream only when
 * that file has changed. log and stop synchronize on the writer and share out and currentFile.
 * When no file can be opened, records go to System.err instead.
 */
package com.solrinix.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 按天滚动的日志文件。文件名模板中花括号内为日期格式，如"{yyMM\\dd}agv.log"，
 * 其中的'\'或'/'表示子目录。每条记录一行，以时间开头；记录的后续行（如异常堆栈）以Tab开头。
 * 级别不大于日志级别的记录才写入：1错误，2一般，3调试。
 */
public class LogWriter{
	private final String name;
	private final File dir;
	private final String fileNamePattern;
	private int logLevel=2;
	private PrintStream out;
	private File currentFile;
	/**
	 * SimpleDateFormat is not thread-safe, so it is used only inside the synchronized log.
	 */
	private final SimpleDateFormat timeFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	public LogWriter(String name,File dir,String fileNamePattern){
		this.name=name;
		this.dir=dir;
		this.fileNamePattern=fileNamePattern;
	}

	public void setLogLevel(int logLevel){
		this.logLevel=logLevel;
	}

	/**
	 * @return 指定日期的日志文件
	 */
	public File getLogFile(Calendar day){
		Date time=day.getTime();
		StringBuilder sb=new StringBuilder();
		int from=0;
		// Each {...} is replaced by the date formatted with its contents, and text outside braces
		// is kept. An unclosed '{' ends substitution, so the rest is copied as it stands.
		for(int open;(open=fileNamePattern.indexOf('{',from))>=0;){
			int close=fileNamePattern.indexOf('}',open);
			if(close<0)break;
			sb.append(fileNamePattern,from,open);
			sb.append(new SimpleDateFormat(fileNamePattern.substring(open+1,close)).format(time));
			from=close+1;
		}
		sb.append(fileNamePattern.substring(from));
		// Both slash kinds become the platform separator, so "{yyMM\dd}" yields a year-month
		// subdirectory that holds the daily files.
		String path=sb.toString().replace('\\','/').replace('/',File.separatorChar);
		return new File(dir,path);
	}

	public void log(String msg,int level){
		log(null,msg,level);
	}

	public void debug(String msg){
		log(null,msg,3);
	}

	/**
	 * 写一条记录，ex不为null时随后写入其堆栈
	 */
	public synchronized void log(Throwable ex,String msg,int level){
		// With the default level of 2, debug records are dropped until setLogLevel(3) is called.
		if(level>logLevel)return;
		Calendar now=Calendar.getInstance();
		// The file is resolved for each record, so the first record after midnight opens the next
		// day's file.
		PrintStream ps=open(now);
		StringBuilder sb=new StringBuilder(timeFormat.format(now.getTime()));
		sb.append(' ').append(name).append(' ').append(level).append(' ');
		appendLines(sb,String.valueOf(msg));
		if(ex!=null){
			StringWriter trace=new StringWriter();
			ex.printStackTrace(new PrintWriter(trace));
			sb.append(System.lineSeparator()).append('\t');
			appendLines(sb,trace.toString().trim());
		}
		if(ps==null){
			System.err.println(sb);
			return;
		}
		ps.println(sb);
		ps.flush();
	}

	/**
	 * 多行文本的后续行以Tab开头，以便按记录检索
	 */
	private static void appendLines(StringBuilder sb,String text){
		// Stack trace lines that already begin with a tab do not get a second one.
		String[] lines=text.split("\r?\n");
		for(int ii=0;ii<lines.length;ii++){
			if(ii>0){
				sb.append(System.lineSeparator());
				if(!lines[ii].startsWith("\t"))sb.append('\t');
			}
			sb.append(lines[ii]);
		}
	}

	private PrintStream open(Calendar now){
		File file=getLogFile(now);
		if(out!=null&&file.equals(currentFile))return out;
		stop();
		try{
			File parent=file.getParentFile();
			if(parent!=null&&!parent.exists())parent.mkdirs();
			out=new PrintStream(new FileOutputStream(file,true));
			currentFile=file;
		}catch(IOException exp){
			System.err.println("LogWriter "+name+": "+exp);
		}
		return out;
	}

	/**
	 * 关闭当前日志文件
	 */
	public synchronized void stop(){
		if(out!=null){
			out.close();
			out=null;
			currentFile=null;
		}
	}
}
