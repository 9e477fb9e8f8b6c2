/*
 * Appends text records to one log file per month, named from the directory, the name and a yyMM
 * suffix, and reads or overwrites those files on request. log queues a record and starts a single
 * daemon writer on first use. run wakes every two seconds, writes the whole queue to the current
 * month's file with a day-time prefix and a tab, and reopens the stream when the month changes.
 * maintainLog sends 'R' to the readers and 'W' to clearLog. releaseResource makes the writer loop
 * exit once it finds the queue empty.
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

public final class LogHandler implements Runnable
{
	
	private final File dir;
	private final String name;

	public LogHandler( File fileDir, String name )
	{
		this.name = name;
		this.dir = fileDir;
	}
	
	/**
	 * For 'R', a non-empty logContent filters entries by that text, otherwise the raw file is
	 * returned; limitLast caps the bytes read from the file's tail in units of 1024×1024. 'W'
	 * replaces the month's file with logContent, and both 'W' and unknown codes return null.
	 */
	public String[] maintainLog( char todo, Calendar month, String logContent, int limitLast ) throws IOException
	{
		switch (todo)
		{
		case 'R':
			if (logContent != null && logContent.length() > 0)
			{
				return readLog( month, logContent, limitLast );
			}
			else
			{
				return readLog( month, limitLast );
			}
		case 'W':
			clearLog(month, logContent);
			break;
		default:
			break;
		}
		return null;
	}
	
	/**
	 * Pending StringBuffer records; log adds to it and the writer removes from it while holding
	 * its lock.
	 */
	private final LinkedList logRecords = new LinkedList();
	/**
	 * Set on the first log call and never reset, so a handler starts at most one writer thread.
	 */
	private Thread writeThread;
	/**
	 * Volatile so that the writer thread sees releaseResource clearing it.
	 */
	private volatile boolean valid = true;
	
	private File getLogFile( Date time, boolean create) throws IOException
	{
		// The yyMM pattern gives the two-digit year and then the month, so all times within one
		// calendar month map to the same file.
		File f = new File( dir, name + new SimpleDateFormat( "yyMM").format( time ) + ".log" );
		if ( !f.exists() )
		{
			// When create is false, a missing file is returned as is, so callers must check
			// exists().
			if ( !create )
				return f;
			if ( ! f.getParentFile().exists() )
				{
					f.getParentFile().mkdirs();
				}
			f.createNewFile();
		}
		return f;
	}
	
	private String[] readLog( Calendar time, String searchText, int limitLast ) throws IOException
	{
		// search for all log between one month
		File f = getLogFile( time.getTime(), false);
		// A missing file yields a two-element array whose content is null; the other results add a
		// third element, the size in KB.
		if ( !f.exists() )
			return new String[]{f.getCanonicalPath(), null};
		String lineSeparator = System.getProperty("line.separator");
		return readLog( f, searchText, lineSeparator, limitLast );
	}
	
	public static String[] readLog( File f, String searchText, String lineSeparator, int limitLastSize ) throws IOException
	{
		if ( searchText == null || searchText.length() == 0 )
			return readLog( f, limitLastSize );
		FileInputStream in = new FileInputStream( f );
		StringBuffer content;
		// The limit presizes the buffer and skips ahead: with a limit of 2 and a 5 MiB file,
		// 3145728 bytes are skipped, so matching may start in the middle of a line.
		if ( limitLastSize > 0 )
		{
			long cnt = f.length();
			if ( cnt < 0 )
				cnt = in .available();
			int max = limitLastSize * 1024 * 1024;
			if ( cnt > max )
				cnt = max;
			if ( f.length() > max )
				in .skip( f.length() - max );
			content = new StringBuffer( (int) cnt );
		}
		else
		{
			content = new StringBuffer();
		}
		
		BufferedInputStream bis = new BufferedInputStream( in );
		InputStreamReader isr = new InputStreamReader( bis );
		BufferedReader br = new BufferedReader( isr );
		try
		{
			boolean lastMatched = false;
			String line;
			while ( ( line = br .readLine() ) != null )
			{
				// A line that starts with a tab continues the previous entry and is kept only if
				// that entry matched; any other non-empty line starts a new entry, which is kept
				// if it contains searchText.
				if ( line.length() > 0 )
				{
					char c = line.charAt( 0 );
					if ( c == '\t' )
					{
						if ( lastMatched )
							content.append( line ).append( lineSeparator );
						continue;
					}
					else
					{
						lastMatched = line.indexOf( searchText ) >= 0;
						if ( lastMatched )
							content.append( line ).append( lineSeparator );
						continue;
					}
				}
				// Empty lines are always kept, with the separator placed before the line rather
				// than after it.
				content.append( lineSeparator ).append( line );
			}
		}
		finally
		{
			in .close();
		}
		// Size in KB as a float string: 3072 bytes give "3.0".
		return new String[]{f.getCanonicalPath(), content.toString(), Float.toString( (int) f.length() / 1024f )};
	}
	
	private String[] readLog( Calendar time, int limitLast ) throws IOException
	{
		File f = getLogFile( time.getTime(), false);
		return readLog( f, limitLast );
	}
	
	/**
	 * Reads the last limitLastSize×1024×1024 bytes in one read, or the whole file when the limit
	 * is zero or less. Bytes are decoded with the platform default charset.
	 */
	public static String[] readLog( File f, int limitLastSize ) throws IOException
	{
		if ( !f.exists() )
			return new String[]{f.getCanonicalPath(), null};
		FileInputStream fis = new FileInputStream( f );
		byte[] content;
		try
		{
			long cnt = f.length();
			if ( cnt < 0 )
				cnt = fis.available();
			int max;
			if ( limitLastSize > 0 )
			{
				max = limitLastSize * 1024 * 1024;
				if ( cnt > max )
					cnt = max;
			}
			else
			{
				// Without a limit, max equals the file length, so nothing is skipped.
				max = (int)cnt;
			}
			content = new byte[(int) cnt];
			if ( f.length() > max )
				fis.skip( f.length() - max );
			fis.read( content );
		}
		finally
		{
			fis.close();
		}
		return new String[]{f.getCanonicalPath(), new String( content ), Float.toString( (int) f.length() / 1024f )};
	}
	
	/**
	 * Only enqueues the record; the writer thread writes it within about two seconds.
	 */
	public void log( StringBuffer content )
	{
		synchronized ( logRecords )
		{
			logRecords.addLast( content );
			if ( writeThread == null )
			{
				writeThread = new Thread( this, "LogHandler" );
				writeThread.setDaemon( true );
				writeThread.start();
			}
		}
	}
	
	public void run()
	{
		DateFormat logDateFormatter = null;
		PrintStream ps = null;
		String logFilePathLast = null;
		while ( valid || logRecords.size() > 0 )
		{
			try
			{
				// Batches writes: every record drained in one pass gets the same timestamp, taken
				// after this sleep.
				Thread.sleep( 2 * 1000 );
			}
			catch ( InterruptedException e1 )
			{}
			
			LinkedList<StringBuffer> records = logRecords;
			if ( records == null || records.size() == 0 )
				continue;
			
			if ( logDateFormatter == null )
				logDateFormatter = new SimpleDateFormat( "d HH:mm:ss" );
			
			// clearLog is synchronized on the same object, so it cannot truncate the file while a
			// batch is being written.
			synchronized ( this )
			{
				Date now = new Date();
				try
				{
					String logFilePath;
					try
					{
						logFilePath = getLogFile( now, true ).getPath();
						// The stream is reopened only when the path changes, as at the first write
						// after a month boundary, and the old stream is closed first.
						if ( ps == null || !logFilePath.equals( logFilePathLast ) )
						{
							if ( ps != null )
							{
								ps.close();
								ps = null;
							}
							FileOutputStream fos = new FileOutputStream( logFilePath, true );
							logFilePathLast = logFilePath;
							ps = new PrintStream( new BufferedOutputStream( fos ) );
						}
					}
					catch ( FileNotFoundException e )
					{
						e.printStackTrace();
						// Records stay queued and are retried on the next pass.
						continue;
					}
					// Drains the queue until it is empty, so records that log adds meanwhile join
					// this batch.
					do
					{
						StringBuffer content = null;
						synchronized ( logRecords )
						{
							content = records.removeFirst();
						}
						ps.print( logDateFormatter.format( now ) );
						ps.print( '\t' );
						ps.println( content );
					}
					while ( records.size() > 0 );
					ps.flush();
				}
				catch ( IOException e )
				{
					// Dropping the stream makes the next pass reopen the file; the queue is left
					// as it is.
					e.printStackTrace();
					if ( ps != null )
					{
						ps.close();
						ps = null;
					}
				}
			}
		}
		// Reached only after releaseResource, once a pass finds the queue empty.
		if (ps != null)
			ps.close();
	}
	
	/**
	 * Truncates the month's file, creating it if needed, and writes content; null content leaves
	 * the file empty. When the line separator contains '\r', every '\n' becomes "\r\n" and a
	 * trailing fragment also gets "\r\n", so "a\nb" is written as "a\r\nb\r\n".
	 */
	private synchronized void clearLog( Calendar time, String content ) throws IOException
	{
		Writer fos;
		fos = new FileWriter( getLogFile( time.getTime(), true).getPath(), false );
		try
		{
		if ( content != null )
			if ( System.getProperty("line.separator").indexOf( '\r' ) != -1 )
			{
				char chrs[] = content.toCharArray();
				int last = 0;
				for ( int i = 0 ; i < chrs.length ; i++ )
				{
					if ( chrs[i] == '\n' )
					{
						fos.write( chrs, last, i - last );
						fos.write( '\r' );
						fos.write( '\n' );
						last = i + 1;
					}
				}
				if ( last < chrs.length )
				{
					fos.write( chrs, last, chrs.length - last );
					fos.write( '\r' );
					fos.write( '\n' );
				}
			}
			else
			{
				fos.write( content );
			}
		}
		finally
		{
			fos.close();
		}
	}
	
	public void releaseResource()
	{
		valid = false;
	}

}
