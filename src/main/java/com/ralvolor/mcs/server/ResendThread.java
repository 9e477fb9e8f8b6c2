/*
 * Daemon thread that retries sending queued byte messages through a MessageResender until
 * deleteItem removes them or they have been resent three times. Callers construct it, start it,
 * call putItem after each original send, and call deleteItem when a reply arrives. Every instance
 * is recorded in a static list so destroyAllInstance can stop all of them at once. The queue is
 * guarded by synchronizing on the list itself, shared by putItem, deleteItem and run.
 */
package com.ralvolor.mcs.server;

import java.util.ArrayList;
import java.util.List;

public final class ResendThread
  extends Thread
{
  private final List<MsgItem> messagesToResend = new ArrayList();
  /**
   * Shared by every instance; entries are added by the constructor and removed only by
   * destroyAllInstance.
   */
  private static List instances = new ArrayList(1);
  private MessageResender sender;
  private static final int RESEND_SECOND = 5;
  
  public ResendThread(MessageResender sender)
  {
    super("message.resend#" + sender);
    setDaemon(true);
    
    this.sender = sender;
    
    instances.add(this);
  }
  
  /**
   * Clearing sender makes a pass that is already running skip its resend, because run checks
   * sender for null.
   */
  public static void destroyAllInstance()
  {
    while (instances.size() > 0) {
      try
      {
        ResendThread thread = (ResendThread)instances.remove(0);
        if ((thread.isAlive()) && (!thread.isInterrupted())) {
          thread.interrupt();
        }
        thread.messagesToResend.clear();
        thread.sender = null;
      }
      catch (Throwable ex)
      {
        ex.printStackTrace();
      }
    }
  }
  
  /**
   * Null or empty messages are ignored. The new item starts its clock now with sentTimes 1,
   * counting the original send, so its first resend falls about five seconds later.
   */
  public void putItem(byte[] msg)
  {
    if ((msg == null) || (msg.length < 1)) {
      return;
    }
    synchronized (this.messagesToResend)
    {
      // drop any queued copy with identical content before queuing the new one
      for (int i = this.messagesToResend.size() - 1; i >= 0; i--)
      {
        MsgItem item = this.messagesToResend.get(i);
        byte[] content = item.content;
        if (msg.length == content.length)
        {
          int j = 0;
          while ((j < msg.length) && (msg[j] == content[j])) {
            j++;
          }
          if (j >= msg.length)
          {
            this.messagesToResend.remove(i);
            item.content = null;
          }
        }
      }
      this.messagesToResend.add(new MsgItem(msg));
    }
  }
  
  /**
   * Compares byte by byte and removes every equal entry; the result is true if at least one was
   * removed.
   */
  public boolean deleteItem(byte[] msg)
  {
    boolean removed = false;
    if ((msg == null) || (msg.length < 1)) {
      return removed;
    }
    synchronized (this.messagesToResend)
    {
      for (int i = this.messagesToResend.size() - 1; i >= 0; i--)
      {
        MsgItem item = this.messagesToResend.get(i);
        byte[] content = item.content;
        if (msg.length == content.length)
        {
          int j = 0;
          while ((j < msg.length) && (msg[j] == content[j])) {
            j++;
          }
          if (j >= msg.length)
          {
            this.messagesToResend.remove(i);
            item.content = null;
            removed = true;
          }
        }
      }
    }
    return removed;
  }
  
  /**
   * Only an interrupt during sleep ends the loop; items are processed under the queue lock.
   */
  public void run()
  {
    long sleepSecond = 5L;
    for (;;)
    {
      try
      {
        Thread.sleep(sleepSecond * 1000L);
      }
      catch (InterruptedException ex)
      {
        return;
      }
      long minDelay = 2L;
      synchronized (this.messagesToResend)
      {
        for (int i = this.messagesToResend.size() - 1; i >= 0; i--)
        {
          MsgItem item = this.messagesToResend.get(i);
          // Whole seconds since the last send; a negative value means the clock went backwards,
          // and that item is dropped.
          long interval = (System.currentTimeMillis() - item.lastSendTime) / 1000L;
          if (interval < 0L)
          {
            this.messagesToResend.remove(i);
          }
          else
          {
            // seconds left until this item is due for resending
            long delay = interval > 0L ? 5L - interval : minDelay;
            // For example, an interval of 5 gives delay 0 and a resend, an interval of 4 gives
            // delay 1 and lowers minDelay to 1, and an interval of 0 keeps delay at 2.
            if (delay <= 0L)
            {
              if (this.sender != null) {
                try
                {
                  // A failed resend is only printed and still counts as an attempt.
                  this.sender.resend(item.content, item.sentTimes);
                }
                catch (Exception e)
                {
                  e.printStackTrace();
                }
              }
              item.sentTimes += 1;
              // Resends are passed counts 1, 2 and 3; after the third, sentTimes reaches 4 and the
              // item is removed.
              if (item.sentTimes > 3)
              {
                this.messagesToResend.remove(i);
              }
              else
              {
                item.lastSendTime = System.currentTimeMillis();
              }
            }
            else if (minDelay > delay) {
              minDelay = delay;
            }
          }
        }
      }
      // Sleep only shrinks while items remain and goes back to 5 seconds once the queue is empty.
      if (this.messagesToResend.size() == 0) {
        sleepSecond = 5L;
      } else if (sleepSecond > minDelay) {
        sleepSecond = minDelay;
      }
    }
  }
  
  /**
   * content is nulled when the item leaves the queue; sentTimes counts the original send plus
   * resends.
   */
  static class MsgItem
  {
    byte[] content;
    long lastSendTime = System.currentTimeMillis();
    int sentTimes = 1;
    
    MsgItem(byte[] content)
    {
      this.content = content;
    }
  }
}
