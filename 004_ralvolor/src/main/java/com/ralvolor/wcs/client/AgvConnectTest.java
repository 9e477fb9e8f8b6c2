/*
 * A singleton dialog panel for testing the AGV link. It shows IP, port and remark fields with
 * preset text, and each of the six extra buttons inherited from EditPaneRoot1 sends one server
 * request through SecureAccesser with a fixed code pair. Each handler then reports success or
 * failure in a message dialog and returns false, so actionPerformed never closes the window after
 * a click. Only the connect request carries the field values; the other five send a fixed string.
 */
package com.ralvolor.wcs.client;

import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.swing.ZCAction;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.xml.Element;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * 用于测试连接agv客户端是否正常
 * <p>
 * {@link EditPaneRoot1}
 * </p>
 * 
 */
public class AgvConnectTest extends EditPaneRoot1 implements ItemListener
{
	// 文本框
	private JTextComponent txtIP;
	private JTextComponent txtPORT;
	private JTextComponent txtRemark;

	/**
	 * The one shared panel; release() sets it back to null so that the next getInstance call
	 * builds a fresh panel.
	 */
	private static AgvConnectTest singleton;
	// 通讯数据
	private final Element stockRoot;

	private AgvConnectTest(Element stockRoot)
	{
		this.stockRoot = stockRoot;
	}

	/**
	 * 取单例实例
	 * 
	 * @return 单例
	 */
	public static AgvConnectTest getInstance(Element stockRoot)
	{
		// The argument is used only on the first call; later calls return the existing panel and
		// ignore any new stockRoot.
		if (singleton == null)
			singleton = new AgvConnectTest(stockRoot);
		return singleton;
	}

	/** 释放单例所占资源 */
	public static void release()
	{
		if (singleton != null)
		{
			// Disposes the window that holds the panel, then drops the reference, so the panel
			// must sit inside a window when release() is called.
			SwingUtilities.getWindowAncestor(singleton).dispose();
			singleton = null;
		}
	}

	// 实现ItemListener:ItemEvent事件

	public void itemStateChanged(ItemEvent e)
	{
	}

	/**
	 * 输入区
	 * 
	 * @return Container
	 */
	protected JPanel jbInit(AbstractButton okCommand)
	{
		// Builds three label/field rows; each label's text is also passed to ZCAction.getMnemonic
		// to set its keyboard mnemonic.
		ZCFixPanel f = new ZCFixPanel();
		String label = "IP";
		JLabel lbl;
		f.addComToModel(lbl = new JLabel("IP"));
		lbl.setLabelFor(txtIP = new JTextField("127.0.0.1", 30));
		lbl.setDisplayedMnemonic(ZCAction.getMnemonic(label));
		f.addComToModel(txtIP, true);
		f.newLine();

		label = "PORT";
		f.addComToModel(lbl = new JLabel("PORT"));
		lbl.setLabelFor(txtPORT = new JTextField("60000", 30));
		lbl.setDisplayedMnemonic(ZCAction.getMnemonic(label));
		f.addComToModel(txtPORT, true);
		f.newLine();

		label = "说明(M)";
		f.addComToModel(lbl = new JLabel("说明(M)"));
		lbl.setLabelFor(txtRemark = new JTextField("1234567880", 30));
		lbl.setDisplayedMnemonic(ZCAction.getMnemonic(label));
		f.addComToModel(txtRemark, true);
		f.newLine();

		// save() always returns false, so the confirm button is hidden and only the close and
		// connection buttons remain usable.
		cmdSave.hide();
		return f.getSubPane();
	}

	protected Object getNewData()
	{
		return null;
	}

	public boolean save(AbstractButton source)
	{
		return false;
	}

	/** 连接agv客户端 */
	@Override
	public boolean connect(AbstractButton source)
	{
		// The texts are sent exactly as typed, with no checks; the port stays a String inside the
		// Object[] payload.
		String ip = txtIP.getText();
		String port = txtPORT.getText();
		String content = txtRemark.getText();
		// 组装数据
		Object param = new Object[] { ip, port, content };
		// 发送数据
		ObjectFromServlet ofs = SecureAccesser.commitRequest(99, 80, param);
		// The panel is passed as the component that isSuccess works against; a true result gives
		// the success message, anything else the failure one.
		if (SecureAccesser.isSuccess(ofs, this))
		{
			ZCFixPanel.showMessageDialog(this, "连接成功");
		}
		else
		{
			ZCFixPanel.showMessageDialog(this, "连接失败");
		}
		// Returning false keeps the dialog open, because actionPerformed disposes the window only
		// when a handler returns true.
		return false;
	}

	@Override
	public boolean closed(AbstractButton source)
	{
		// The payload is a fixed string rather than field input. The close, send and two service
		// buttons each use code pair 99 with 81 to 85, one code per button.
		ObjectFromServlet ofs = SecureAccesser.commitRequest(99, 81, "333");
		if (SecureAccesser.isSuccess(ofs, this))
		{
			ZCFixPanel.showMessageDialog(this, "关闭成功");
		}
		else
		{
			ZCFixPanel.showMessageDialog(this, "关闭失败");
		}
		return false;
	}

	@Override
	public boolean send(AbstractButton source)
	{
		ObjectFromServlet ofs = SecureAccesser.commitRequest(99, 82, "333");
		if (SecureAccesser.isSuccess(ofs, this))
		{
			ZCFixPanel.showMessageDialog(this, "发送成功");
		}
		else
		{
			ZCFixPanel.showMessageDialog(this, "发送失败");
		}
		return false;
	}

	@Override
	public boolean connect1(AbstractButton source)
	{
		ObjectFromServlet ofs = SecureAccesser.commitRequest(99, 83, "444");
		if (SecureAccesser.isSuccess(ofs, this))
		{
			ZCFixPanel.showMessageDialog(this, "服务连接成功");
		}
		else
		{
			ZCFixPanel.showMessageDialog(this, "服务连接失败");
		}
		return false;
	}

	@Override
	public boolean closed1(AbstractButton source)
	{
		ObjectFromServlet ofs = SecureAccesser.commitRequest(99, 84, "555");
		if (SecureAccesser.isSuccess(ofs, this))
		{
			ZCFixPanel.showMessageDialog(this, "服务关闭成功");
		}
		else
		{
			ZCFixPanel.showMessageDialog(this, "服务关闭失败");
		}
		return false;
	}

	@Override
	public boolean send1(AbstractButton source)
	{
		ObjectFromServlet ofs = SecureAccesser.commitRequest(99, 85, "333");
		if (SecureAccesser.isSuccess(ofs, this))
		{
			ZCFixPanel.showMessageDialog(this, "服务发送成功");
		}
		else
		{
			ZCFixPanel.showMessageDialog(this, "服务发送失败");
		}
		return false;
	}

}
