/*
 * An action that opens a window showing the server's debug output as it is streamed over a socket.
 * The action keeps a single RemoteConsole component and places it in a frame. When the component
 * is added to the window, addNotify sends a request carrying the port number and connects to that
 * port on the server URL's host. A background thread then appends the received text, filtered by
 * the text in the filter field. When the component is removed, for instance when the frame is
 * disposed, the thread is interrupted, the socket is closed and the request is sent again with a
 * null argument.
 */
package com.ralvolor.mcs.client;

import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.file.ZCFileFilter;
import com.solrinix.swing.ZCAction;
import com.solrinix.swing.ZCButton;
import com.solrinix.swing.ZCFixPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

/**
 * 远程调试输出查看：能看到服务器端的调试输出信息。
 */
public class RemoteConsoleA extends ZCAction {
    /**
     * catalog and opr are passed to SecureAccesser.commitRequest both when connecting and when
     * disconnecting.
     */
    private final int catalog;

    private final int opr;

    private RemoteConsole rc;

    /**
     * The file last saved to; it is preselected in the next save dialog and shared by every window
     * this action opens.
     */
    private File fileStore;

    public RemoteConsoleA(int catalog, int opr) {
        super("查看服务端的调试输出(O)");
        this.catalog = catalog;
        this.opr = opr;
    }

    /**
     * If the console's window is still showing, it is only brought to the front. Otherwise the
     * same component is put into a frame again (a new frame if it has none), which reconnects
     * through addNotify.
     */
    public void actionPerformed(ActionEvent e) {
        JFrame dialog = null;
        if (rc != null) {
            if ((dialog = (JFrame) SwingUtilities.getWindowAncestor(rc)) != null) {
                if (dialog.isShowing()) {
                    dialog.toFront();
                    return;
                }
            }
        } else if (rc == null) {
            rc = new RemoteConsole();
            rc.setBorder(BorderFactory.createLoweredBevelBorder());
        }

        if (dialog == null) {
            dialog = new JFrame(getName());
        }
        dialog.setContentPane(rc);
        dialog.pack();
        // Keeps the packed width but caps the height at the root frame's height.
        int rootFrameHeight = JOptionPane.getRootFrame().getHeight();
        if (dialog.getHeight() > rootFrameHeight) {
            dialog.setSize(dialog.getWidth(), rootFrameHeight);
        }
        // Disposing the frame on close removes the console, which triggers removeNotify and so
        // disconnects.
        dialog.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        // setModal时通过此方法，将小窗口设成非模态。
        dialog.setModalExclusionType(Dialog.ModalExclusionType.TOOLKIT_EXCLUDE);
        dialog.setVisible(true);
    }

    /**
     * The text view with its filter field and buttons. It runs its own receiving loop as the
     * Runnable of threadRcv and handles its buttons as their ActionListener.
     */
    class RemoteConsole extends JComponent implements Runnable, ActionListener {
        private final static int PORT = 10000;

        private Socket socketRcv;

        /**
         * Non-null while receiving. run loops only while this is set, and exit or a read error
         * clears it to stop the loop.
         */
        private Thread threadRcv;

        private final JTextComponent tpShowRcvData = new JTextArea(20, 50);

        JButton cmdClear;

        JButton cmdSelectAll;

        JButton cmdSave;

        JTextField txtFilter = new JTextField(20);

        /**
         * Held while the text area is cleared or a line is appended to its end.
         */
        private final Object docLock = new Object();

        RemoteConsole() {
            tpShowRcvData.setBackground(Color.black);
            tpShowRcvData.setForeground(Color.yellow);
            tpShowRcvData.setCaretColor(Color.white);
            JLabel lblTip = new JLabel("筛选");
            cmdClear = new ZCButton("清除");
            cmdSelectAll = new ZCButton("全选");
            cmdSave = new ZCButton("保存");
            JPanel commandsPane = ZCFixPanel.getButtonPane(new Component[] { lblTip, txtFilter, cmdClear, cmdSelectAll, cmdSave });
            setLayout(new BorderLayout());
            add(commandsPane, BorderLayout.PAGE_END);
            JScrollPane scroll = new JScrollPane(tpShowRcvData);
            scroll.setPreferredSize(new Dimension(600, 500));
            add(scroll);
            cmdClear.addActionListener(this);
            cmdSelectAll.addActionListener(this);
            cmdSave.addActionListener(this);
        }

        /**
         * Save keeps the returned file in fileStore so later saves start from it. A write failure
         * is shown in a message dialog.
         */
        public void actionPerformed(ActionEvent e) {
            if (e.getSource() == cmdClear) {
                synchronized (docLock) {
                    tpShowRcvData.setText("");
                }
            } else if (e.getSource() == cmdSelectAll) {
                tpShowRcvData.selectAll();
                tpShowRcvData.requestFocus();
            } else if (e.getSource() == cmdSave) {
                try {
                    fileStore = saveToFile(fileStore);
                } catch (IOException ex) {
                    ZCFixPanel.showMessageDialog(cmdSave, ex.toString());
                }
            }
        }

        /**
         * Connecting when the component becomes displayable ties the socket's lifetime to the
         * window. Any failure is shown in a dialog and leaves the console without a connection.
         */
        public void addNotify() {
            super.addNotify();
            try {
                redirect();
            } catch (Exception ex) {
                ZCFixPanel.showMessageDialog(getParent(), ex.toString());
            }
        }

        private void redirect() throws SocketException, MalformedURLException, UnknownHostException, IOException {
            // 告诉服务端要连接用的端口号
            ObjectFromServlet ofs = SecureAccesser.commitRequest(catalog, opr, new Integer(PORT));
            // Connects only when SecureAccesser reports success for the server's reply.
            if (SecureAccesser.isSuccess(ofs, getParent())) {
                socketRcv = new Socket();
                socketRcv.setSoTimeout(0); // 读取不超时
                // 连接服务端所在主机的10000端口
                socketRcv.connect(new InetSocketAddress(new URL(SecureAccesser.getServerURL()).getHost(), PORT), 5000);
                // The output side is shut down because the console only reads. The connect above
                // waits at most 5000 ms.
                socketRcv.shutdownOutput();
                // 启动一个后台线程接收log服务器上的数据流
                (threadRcv = new Thread(Thread.currentThread().getThreadGroup(), this, "RemoteConsole")).start();
            }
        }

        /**
         * Runs when the component leaves a displayable hierarchy, such as when its frame is
         * disposed. exit is skipped if no receiver was started.
         */
        public void removeNotify() {
            super.removeNotify();
            if (threadRcv != null) {
                exit();
            }
        }

        /**
         * Interrupting alone does not end a blocking socket read, but closing the socket makes
         * that read fail with an IOException, which ends the loop in run. Errors from both steps
         * are ignored so that the closing request with a null argument is still sent.
         */
        private void exit() {
            try {
                threadRcv.interrupt();
            } catch (Exception e) {
            }
            try {
                socketRcv.close();
            } catch (IOException e) {
            }
            SecureAccesser.commitRequest(catalog, opr, null);
            threadRcv = null;
            socketRcv = null;
        }

        /**
         * Each pass waits 200 ms and then reads until the stream ends. Reaching the end only
         * starts another pass while threadRcv is still set.
         */
        public void run() {
            try {
                while (threadRcv != null) {
                    try {
                        Thread.sleep(200);
                        receive();
                    } catch (IOException ie) {
                        // If the window is still showing, the error text is appended and the
                        // window is disposed, which disconnects through removeNotify. In either
                        // case the loop then stops.
                        Window w = SwingUtilities.getWindowAncestor(tpShowRcvData);
                        if (w != null && w.isShowing()) {
                            // 在文本区域显示故障说明
                            Document doc = tpShowRcvData.getDocument();
                            doc.insertString(doc.getLength(), ie.getMessage(), null);
                            try {
                                System.err.println(ie);
                                w.dispose();
                            } catch (Exception e) {
                            }
                        }
                        threadRcv = null;
                    } catch (InterruptedException ex) {
                        threadRcv = null;
                    } catch (BadLocationException ex) {
                        // A bad document offset is only printed, and the loop keeps running.
                        System.err.println(ex.offsetRequested());
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        private void receive() throws IOException, BadLocationException {
            // Wraps the socket stream in a reader that uses the platform default charset.
            read(new InputStreamReader(socketRcv.getInputStream()), tpShowRcvData.getDocument());
        }

        /**
         * 将in输入流的内容，加入到目标doc中，以能在屏幕显示出来。
         * 
         * @param in
         *            输入流
         * @param doc
         *            目标文档
         * @throws IOException
         * @throws BadLocationException
         */
        public void read(Reader in, Document doc) throws IOException, BadLocationException {
            // Only a CR LF pair ends a record. The CR is dropped, and the LF is kept as the first
            // character of the next record, so each later record in a buffer starts with '\n'. A
            // lone CR is turned into '\n' in place, and a bare LF stays inside its record. For
            // example, 'ab\r\ncd' yields the record 'ab' and then '\ncd' from the buffer's tail.
            char[] buff = new char[4096];
            int nch;
            // lastWasCR carries a trailing CR over into the next buffer. lastMatched carries the
            // previous record's filter result, which continuation records depend on.
            boolean lastWasCR = false;
            boolean lastMatched = true;
            int last;
            String str, filter;

            while (true) {
                nch = in.read(buff, 0, buff.length);
                // A CR still pending when the stream ends becomes the final newline.
                if (nch == -1) {
                    // 读到流结尾，在文档后面加上一个换行
                    if (lastWasCR) {
                        synchronized (docLock) {
                            doc.insertString(doc.getLength(), "\n", null);
                        }
                        showLastLine();
                    }
                    return;
                }

                // last marks where the next record starts in buff.
                last = 0;
                // 每次循环要重新获取，因为期间它可能被修改了。
                filter = txtFilter.getText().trim();

                for (int counter = 0; counter < nch; counter++) {
                    switch (buff[counter]) {
                    case '\r':
                        if (lastWasCR) {
                            // A CR at index 0 means the pending CR came from the previous buffer,
                            // so its newline is appended to the document directly. Otherwise the
                            // earlier CR is rewritten to '\n' in buff and becomes part of the
                            // record text.
                            if (counter == 0) {
                                synchronized (docLock) {
                                    doc.insertString(doc.getLength(), "\n", null);
                                }
                                showLastLine();
                            } else {
                                buff[counter - 1] = '\n';
                            }
                        } else {
                            lastWasCR = true;
                        }
                        break;
                    case '\n':
                        if (lastWasCR) {
                            // A record with nothing between last and the CR is skipped. The record
                            // leaves out the CR at counter - 1 but includes the LF at last.
                            if (counter > (last + 1)) {
                                str = new String(buff, last, counter - last - 1);
                                if (match(str, filter, lastMatched)) {
                                    synchronized (docLock) {
                                        doc.insertString(doc.getLength(), str, null);
                                    }
                                    showLastLine();
                                    lastMatched = true;
                                } else {
                                    lastMatched = false;
                                }
                            }
                            lastWasCR = false;
                            // The LF at counter becomes the first character of the next record.
                            last = counter;
                        }
                        break;
                    default:
                        // A CR followed by an ordinary character is treated as a line break, the
                        // same way as two CRs.
                        if (lastWasCR) {
                            if (counter == 0) {
                                synchronized (docLock) {
                                    doc.insertString(doc.getLength(), "\n", null);
                                }
                                showLastLine();
                            } else {
                                buff[counter - 1] = '\n';
                            }
                            lastWasCR = false;
                        }
                        break;
                    }
                }

                // Sends the rest of the buffer as a record. If the buffer ends in a CR, that CR is
                // left out: 'ab\r' sends 'ab', and the next buffer decides whether a break
                // follows.
                if (last < nch) {
                    if (lastWasCR) {
                        if (last < nch - 1) {
                            str = new String(buff, last, nch - last - 1);
                            if (match(str, filter, lastMatched)) {
                                synchronized (docLock) {
                                    doc.insertString(doc.getLength(), str, null);
                                }
                                showLastLine();
                                lastMatched = true;
                            } else {
                                lastMatched = false;
                            }
                        }
                    } else {
                        str = new String(buff, last, nch - last);
                        if (match(str, filter, lastMatched)) {
                            synchronized (docLock) {
                                doc.insertString(doc.getLength(), str, null);
                            }
                            showLastLine();
                            lastMatched = true;
                        } else {
                            lastMatched = false;
                        }
                    }
                }
            } // while (true)
        }// read()

        /**
         * 筛选字符串
         * 
         * @param str
         *            从输入流读到的记录
         * @param filter
         *            筛选用的字符串
         * @param lastMatched
         *            前一段是否匹配；续行或极短的记录仅当前一段匹配时才直接匹配
         * @return 是否满足筛选条件
         */
        public boolean match(String str, String filter, boolean lastMatched) {
            // An empty filter shows everything. A record of at most one character, such as a lone
            // '\n', or one starting with a tab, is kept only when the previous record was kept.
            // Any other record must contain the filter text.
            if (filter.length() == 0) {
                return true;
            }
            if ((str.length() <= 1 || str.charAt(0) == '\t') && lastMatched) {
                // 这是续行符
                return true;
            }
            if (str.indexOf(filter) >= 0) {
                return true;
            }
            return false;
        }

        /**
         * Scrolls to the bottom only when the text is taller than the view. With a height of 1000
         * and a visible height of 400, it asks for the rectangle starting at y = 599, so the last
         * rows show.
         */
        private void showLastLine() {
            Rectangle visibleRect = tpShowRcvData.getVisibleRect();
            int prefHeight = tpShowRcvData.getHeight();
            if (prefHeight > visibleRect.height) {
                Rectangle newVisisableRect = new Rectangle(visibleRect.x, (prefHeight - visibleRect.height - 1), visibleRect.width, visibleRect.height);
                tpShowRcvData.scrollRectToVisible(newVisisableRect);
            }
        }

        /**
         * Cancel keeps the previous target. A chosen file with no extension gets '.txt' added, and
         * the accessory checkbox chooses between appending and overwriting. The text component's
         * whole content is written, and the file actually written is returned.
         */
        private File saveToFile(File target) throws IOException {
            JFileChooser fc = new JFileChooser();
            fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
            if (target != null) {
                fc.setSelectedFile(target);
            }
            JCheckBox chkAppend = new JCheckBox("<html>将内容附加<br>到文件后面，<br>而不是覆盖<br>原有件内容");
            fc.setAccessory(chkAppend);
            fc.setFileFilter(new ZCFileFilter("txt", "文本文件"));
            fc.setAcceptAllFileFilterUsed(false);
            int selection = fc.showSaveDialog(this);
            if (selection == JFileChooser.CANCEL_OPTION) {
                return target;
            }
            File selected = fc.getSelectedFile();
            if (selected != null && (!selected.isDirectory())) {
                target = selected;
                if (ZCFileFilter.getExtension(selected) == null) {
                    selected = new File(selected.getAbsolutePath() + ".txt");
                }
                FileWriter fw = null;
                try {
                    fw = new FileWriter(selected.getAbsolutePath(), chkAppend.isSelected());
                    tpShowRcvData.write(fw);
                    fw.flush();
                } finally {
                    if (fw != null) {
                        fw.close();
                    }
                }
            }
            return selected;
        }
    }
}
