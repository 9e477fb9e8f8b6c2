/*
 * OutputStream that listens on a TCP port and mirrors written bytes to the one client that
 * connects, through a 400-byte buffer. Static fields keep a single active instance, so
 * constructing a new one closes the previous with a reason message before binding the port again.
 * A background thread runs run() to accept the client, after which writes are sent as the buffer
 * fills or a line ends. If sending fails, System.out and System.err go back to the saved initial
 * streams and the sockets close. Bytes flushed before a client connects are discarded.
 */
package com.ralvolor.mcs.server;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;

public class TCPOutputStream
  extends OutputStream
  implements Runnable
{
  private static final int BUFFER_LENGTH = 400;
  private int cntBytesNotWritenYet = 0;
  private final byte[] buffer = new byte[400];
  private OutputStream socketOut;
  /**
   * Static so that only the newest instance owns the listening socket.
   */
  private static ServerSocket socketServer;
  private static TCPOutputStream current;
  /**
   * Set by callers; used to restore System.out and System.err and to echo failed bytes.
   */
  public static PrintStream initialSystemOut;
  public static PrintStream initialSystemErr;
  private Socket clientSocket;
  private Thread rcvThread;
  
  public TCPOutputStream(String remoteHost, int port)
    throws IOException
  {
    // An earlier instance is closed with a reason message, then the constructor waits 200 ms,
    // ignoring interrupts, before binding again.
    if (socketServer != null)
    {
      current.close("因其他客户端打开而关闭");
      try
      {
        Thread.sleep(200L);
      }
      catch (InterruptedException e) {}
    }
    // Backlog of 1; run accepts only one client per instance.
    socketServer = new ServerSocket(port, 1);
    current = this;
    this.rcvThread = new Thread(this, "RemoteConsoleOutputStream");
    this.rcvThread.start();
  }
  
  public void run()
  {
    try
    {
      // Blocks until a client connects; closing socketServer is what ends a pending accept.
      this.clientSocket = socketServer.accept();
      this.clientSocket.setSoTimeout(0);
      // Input is shut down, so the client connection only receives output.
      this.clientSocket.shutdownInput();
      this.socketOut = this.clientSocket.getOutputStream();
    }
    catch (Exception ex)
    {
      System.err.println(ex);
    }
  }
  
  /**
   * Flushing at 400 keeps the next index within the buffer.
   */
  public void write(int b)
    throws IOException
  {
    this.buffer[(this.cntBytesNotWritenYet++)] = ((byte)b);
    if (this.cntBytesNotWritenYet == 400) {
      flush();
    }
  }
  
  public void write(byte[] b, int off, int len)
    throws IOException
  {
    if ((off < 0) || (len < 0) || (off + len > b.length)) {
      throw new IndexOutOfBoundsException();
    }
    if (len == 0) {
      return;
    }
    int cntBytesNotWritenYet = this.cntBytesNotWritenYet;
    byte[] buffer = this.buffer;
    // For example, 350 bytes buffered plus len 500 gives 850 and loops 2. Pass one copies 50 bytes
    // and sends 400, pass two copies and sends 400, and the last 50 bytes go to the buffer start.
    if (cntBytesNotWritenYet + len >= 400)
    {
      int end = off + len;
      int loops = (cntBytesNotWritenYet + len) / 400;
      for (int i = 0; i < loops; i++)
      {
        int size = 400 - cntBytesNotWritenYet;
        System.arraycopy(b, off, buffer, cntBytesNotWritenYet, size);
        flush(400);
        cntBytesNotWritenYet = 0;
        off += size;
      }
      cntBytesNotWritenYet = end - off;
      if (cntBytesNotWritenYet > 0) {
        System.arraycopy(b, off, buffer, 0, cntBytesNotWritenYet);
      }
    }
    else
    {
      System.arraycopy(b, off, buffer, cntBytesNotWritenYet, len);
      cntBytesNotWritenYet += len;
    }
    // send complete lines right away once a client is connected
    if ((this.socketOut != null) && (cntBytesNotWritenYet > 0) && (buffer[(cntBytesNotWritenYet - 1)] == 10))
    {
      flush(cntBytesNotWritenYet);
      cntBytesNotWritenYet = 0;
    }
    // The local count is written back only once the copying and sending are done.
    this.cntBytesNotWritenYet = cntBytesNotWritenYet;
  }
  
  public void flush()
    throws IOException
  {
    flush(this.cntBytesNotWritenYet);
    // The count resets even when nothing was sent, which is how unconnected output is dropped.
    this.cntBytesNotWritenYet = 0;
  }
  
  public void flush(int cntBytes)
    throws IOException
  {
    if ((cntBytes > 0) && (this.socketOut != null)) {
      try
      {
        this.socketOut.write(this.buffer, 0, cntBytes);
        this.socketOut.flush();
      }
      catch (Exception ex)
      {
        // On a send failure the bytes are echoed to the original stdout before the socket is
        // closed.
        if (initialSystemOut != null)
        {
          System.setOut(initialSystemOut);
          initialSystemOut.write(this.buffer, 0, cntBytes);
        }
        if (initialSystemErr != null) {
          System.setErr(initialSystemErr);
        }
        closeSocket();
      }
    }
  }
  
  protected void finalize()
    throws Throwable
  {
    if (this.socketOut != null) {
      // Runs only while a client connection is still held.
      close("后台输出对象因被内存垃圾回收器回收而关闭");
    }
  }
  
  public void close()
    throws IOException
  {
    close("服务器已关闭输出，重新打开才能生效\r\n");
  }
  
  /**
   * Every step swallows its exceptions. A null reason makes getBytes fail, so the message and
   * client close are skipped, but closeSocket still runs.
   */
  public void close(String reason)
  {
    try
    {
      if ((reason != null) && (initialSystemOut != null)) {
        initialSystemOut.print(reason);
      }
    }
    catch (Exception e) {}
    try
    {
      write(reason.getBytes());
      flush();
      this.clientSocket.close();
    }
    catch (Exception e) {}
    closeSocket();
    this.rcvThread = null;
  }
  
  private void closeSocket()
  {
    try
    {
      if (this.socketOut != null) {
        this.socketOut.close();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace(initialSystemErr);
    }
    this.socketOut = null;
    // Only the current instance closes the shared server, so closing a replaced instance leaves
    // the newer listener alone.
    if (current == this)
    {
      try
      {
        if (socketServer != null) {
          socketServer.close();
        }
      }
      catch (Exception e)
      {
        e.printStackTrace(initialSystemErr);
      }
      socketServer = null;
    }
    if ((this.rcvThread != null) && (this.rcvThread.isAlive())) {
      try
      {
        this.rcvThread.interrupt();
      }
      catch (Exception e) {}
    }
  }
}
