/*
 * Turns raw messages from barcode reader ports into codes delivered to one ScanedCodeReceiver.
 * Each added scanner is a message handler bound to its owning device, and handleMessage tracks the
 * link state from null or non-null buffers. It trims trailing control bytes and strips blanks.
 * When the text has an address prefix ended by '}', it looks the prefix up in the shared
 * scanner-ID table and delivers the remainder to that device; otherwise it delivers the whole text
 * with the handler's own device. Both registration methods set the device's scanner flag.
 */
package com.ralvolor.wcs.server;

import com.solrinix.comm.MessageHandler;
import com.solrinix.comm.PortComm;

import java.util.Hashtable;
import java.util.Map;

/**
 * 条码读取仪的输入管理器
 */
class ScanInputManager {

    private final ScanedCodeReceiver codeReceiver;

    /**
     * 创建管理器
     *
     * @param owner 接收条码的对象,必须实现 {@link ScanedCodeReceiver} 接口
     */
    public ScanInputManager(ScanedCodeReceiver owner) {
        codeReceiver = owner;
    }

    /**
     * 添加一个读码器
     *
     * @param portComm 读码器所连接的接口
     * @param owner 读码器所属设备
     */
    public void addScanner(PortComm portComm, DeviceFacade owner) {
        // Each scanner made here keeps catalog 0 and operationID -1, since nothing in this class
        // changes them.
        Scanner scanner = new Scanner();
        scanner.owner = owner;
        owner.安装有托盘扫码器 = true;
        portComm.addMessageHandler(scanner);
    }

    /**
     * Shared by every Scanner handler; a key is the address text before '}' in a message, so a
     * message from one port can be routed to another device.
     */
    private final Map<String, DeviceFacade> maps = new Hashtable<String, DeviceFacade>();

    /**
     * 添加扫描器ID和归属的设备映射关系
     *
     * @param scannerID 扫描器ID
     * @param host 归属的设备
     */
    public void mapScannerIdAndDevice(String scannerID, DeviceFacade host) {
        maps.put(scannerID, host);
        host.安装有托盘扫码器 = true;
    }

    class Scanner implements MessageHandler {
        int catalog,
                operationID = -1;
        DeviceFacade owner;

        @Override
        public void handleMessage(PortComm comm, byte[] buf, int begin, int length) {
            if (buf != null) {
                // The first data after start logs that the link is established, the first after a
                // null buffer logs that it is restored; later data logs nothing here.
                if (linked != Boolean.TRUE) {
                    if (linked == Boolean.FALSE) {
                        if (owner.debug > 1) {
                            owner.debug("条码阅读器/称重仪通讯恢复");
                        }
                    } else if (owner.debug > 1) {
                        owner.debug("条码阅读器/称重仪通讯建立");
                    }
                    linked = Boolean.TRUE;
                }
                if (owner.debug > 1) {
                    owner.debug("条码阅读器/称重仪通讯上报数据" + new String(buf, begin, length) + " begin=" + begin + ", length=" + length);
                }
                i:
                {
                    // Drops trailing bytes at or below space; if every byte is such, nothing is
                    // delivered.
                    while (buf[begin + length - 1] <= ' ') {
                        if (--length == 0) {
                            break i;
                        }
                    }
                    // Scanning backward from the byte before the last, iblank becomes 1 when a
                    // control byte or space is seen, and control bytes are overwritten with spaces
                    // so one replaceAll removes them; the scan stops at the last '}', so bytes
                    // left of it are not examined.
                    int iblank = 0, //
                            ibraceLeft = -1;
                    byte c;
                    if (length > 1) {
                        for (int i = (begin + length - 2); i >= begin; --i) {
                            c = buf[i];
                            if (c < ' ') {
                                buf[i] = ' ';
                                if (iblank == 0) {
                                    iblank = 1;
                                }
                            } else if (iblank == 0 && c == ' ') {
                                iblank = 1;
                            } else if (c == '}') { // 自定义协议的地址标识
                                ibraceLeft = i;
                                break;
                            }
                        }
                    }
                    String s;
                    // Text shorter than two bytes is dropped.
                    if (length >= 2) {
                        s = new String(buf, begin, length);
                        if (iblank != 0) {
                            s = s.replaceAll(" ", "");
                            if (s.length() < 2) {
                                break i; // 去掉空格后长度小于2
                            }
                        }
                        if (ibraceLeft >= 0) {
                            // The brace index is found again on the string because removing blanks
                            // shifts positions, and searching only up to length-2 ignores a '}' in
                            // the last place. Example: "A1}12345" gives address "A1" and code
                            // "12345".
                            ibraceLeft = s.lastIndexOf('}', s.length() - 2);
                        }
                        // Greater than zero, so a '}' at index 0 (empty address) falls through and
                        // the whole text is delivered.
                        if (ibraceLeft > 0) {
                            String ip = s.substring(0, ibraceLeft), // '}' 之前为地址标识，之后为条码
                                    tail = s.substring(1 + ibraceLeft);
                            if (tail.equals("NoRead")) {
                                // A reader reporting "NoRead" is passed on as a null code for the
                                // mapped device.
                                tail = null;
                            }
                            DeviceFacade df = maps.get(ip);
                            if (df != null) {
                                codeReceiver.processCode(tail, catalog, operationID, df, comm);
                                break i;
                            }
                        }
                        // Reached with no brace, an empty address or an address not in maps; the
                        // full text, prefix included, goes to this handler's own device.
                        codeReceiver.processCode(s, catalog, operationID, owner, comm);
                    }
                }
            } else if (linked != Boolean.FALSE) {
                if (owner.debug > 1) {
                    owner.debug("条码阅读器/称重仪通讯通讯断开");
                }
                linked = Boolean.FALSE;
            }
        }

        /**
         * null before any message, TRUE while data arrives, FALSE after a null buffer.
         */
        private Boolean linked = null;
    }

}
