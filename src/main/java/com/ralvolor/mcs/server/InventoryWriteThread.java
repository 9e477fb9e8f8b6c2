/*
 * Writes stock-cell snapshots to files on a single background daemon thread. writeOnce queues a
 * target file with its column count, layer count and cells, starting the thread on first use, and
 * wakes it. run drains the queue, writing two shorts and then the array to each file, then waits
 * up to ten seconds or until notified. exit wakes the thread, pauses briefly, drops whatever is
 * still queued and clears the singleton reference so the loop ends.
 */
package com.ralvolor.mcs.server;

import com.solrinix.stock.StockCell;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.LinkedList;

/**
 * <p>
 * 单例的库存文件写入线程
 */
public class InventoryWriteThread extends Thread {
    /**
     * run loops while this is non-null, so exit nulls it to stop the thread.
     */
    static Thread single;
    /**
     * Also serves as the monitor for wait and notify between writeOnce and run.
     */
    static LinkedList<Item> notWritedItems = new LinkedList<>();

    InventoryWriteThread() {
        super("InventoryWriteThread");
        this.setDaemon(true);
    }

    public void run() {
        while (single != null) {
            while (true) {
                Item item;
                synchronized (notWritedItems) {
                    if (notWritedItems.isEmpty())
                        break;
                    // Removed under the lock but written outside it, so writeOnce never waits on
                    // file IO.
                    item = notWritedItems.removeFirst();
                }
                ObjectOutputStream oos = null;
                try {
                    // Each item overwrites its whole file; of several items queued for one file,
                    // the last one written wins.
                    oos = new ObjectOutputStream(new FileOutputStream(item.storeFile));
                    oos.writeShort(item.columnsCnt);
                    oos.writeShort(item.layersCnt);
                    oos.writeObject(item.cells);
                    oos.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (oos != null)
                        try {
                            oos.close();
                        } catch (IOException e) {
                        }
                }
            }
            synchronized (notWritedItems) {
                try {
                    // The timed wait bounds the delay when a notify arrived while items were being
                    // written.
                    notWritedItems.wait(10000);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    static synchronized public void writeOnce(File storeFile, short columnsCnt, short layersCnt, StockCell[] cells) {
        if (single == null) {
            single = new InventoryWriteThread();
            single.start();
        }
        Item item = new Item();
        item.storeFile = storeFile;
        item.columnsCnt = columnsCnt;
        item.layersCnt = layersCnt;
        // Stored by reference and serialized later, so changes to the array before the write are
        // included.
        item.cells = cells;
        synchronized (notWritedItems) {
            notWritedItems.add(item);
            notWritedItems.notifyAll();
        }
    }

    static synchronized public void exit() {
        if (single != null) {
            synchronized (notWritedItems) {
                notWritedItems.notifyAll();
            }
            if (notWritedItems.size() > 0) {
                try {
                    Thread.sleep(100);
                    // Items still queued after the 100 ms pause are discarded, not written.
                    notWritedItems.clear();
                } catch (InterruptedException e) {
                }
            }
            single = null;
        }
    }

    static class Item {
        File storeFile;
        short columnsCnt;
        short layersCnt;
        StockCell[] cells;
    }
}
