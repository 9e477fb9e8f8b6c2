/*
 * A singleton panel for sending a feedback command to an AGV. The user enters INDEX, PHASE and
 * RETVAL as decimal integers. send() splits each value into high and low bytes, places them in a
 * 20-byte frame and shows the frame as uppercase hex in the MESSAGE field. It then submits the
 * three integers to the server with code pair 99 and 86, and clears the fields on success. The
 * other button handlers and save do nothing and return false.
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
 * 为agv下发任务
 * <p>
 * {@link EditPaneRoot2}
 * </p>
 * 
 */
public class AgvResponsePane extends EditPaneRoot2 implements ItemListener
{
	// 文本框
	private JTextComponent txtMESNO;
	private JTextComponent txtPHASE;
	private JTextComponent txtINDEX;
	private JTextComponent txtRETVAL;
	private JTextComponent txtMESSAGE;

	/**
	 * The one shared panel; getInstance keeps the first instance and release() disposes its window
	 * and clears it.
	 */
	private static AgvResponsePane singleton;
	// 通讯数据
	private final Element stockRoot;

	private AgvResponsePane(Element stockRoot)
	{
		this.stockRoot = stockRoot;
	}

	/**
	 * 取单例实例
	 * 
	 * @return 单例
	 */
	public static AgvResponsePane getInstance(Element stockRoot)
	{
		if (singleton == null)
			singleton = new AgvResponsePane(stockRoot);
		return singleton;
	}

	/** 释放单例所占资源 */
	public static void release()
	{
		if (singleton != null)
		{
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
		// Builds four label/field rows; MESSAGE is filled by send() with the hex text of the frame
		// it builds.
		ZCFixPanel f = new ZCFixPanel();

		String label = "INDEX(AGV任务号)";
		JLabel lbl;
		f.addComToModel(lbl = new JLabel("INDEX(AGV任务号)"));
		lbl.setLabelFor(txtINDEX = new JTextField(50));
		lbl.setDisplayedMnemonic(ZCAction.getMnemonic(label));
		f.addComToModel(txtINDEX, true);
		f.newLine();

		label = "PHASE(agv阶段)";
		f.addComToModel(lbl = new JLabel("PHASE(agv阶段)"));
		lbl.setLabelFor(txtPHASE = new JTextField(50));
		lbl.setDisplayedMnemonic(ZCAction.getMnemonic(label));
		f.addComToModel(txtPHASE, true);
		f.newLine();

		label = "RETVAL(反馈结果)";
		f.addComToModel(lbl = new JLabel("RETVAL(反馈结果)"));
		lbl.setLabelFor(txtRETVAL = new JTextField(50));
		lbl.setDisplayedMnemonic(ZCAction.getMnemonic(label));
		f.addComToModel(txtRETVAL, true);
		f.newLine();

		label = "MESSAGE(下发数据)";
		f.addComToModel(lbl = new JLabel("MESSAGE(下发数据)"));
		lbl.setLabelFor(txtMESSAGE = new JTextField(30));
		lbl.setDisplayedMnemonic(ZCAction.getMnemonic(label));
		f.addComToModel(txtMESSAGE, true);
		f.newLine();

		cmdSave.hide();
		return f.getSubPane();
	}

	// 高位
	public static int IntToHexHigh(int b)
	{
		// Takes bits 8 to 15; for example, 300 (0x012C) gives (0x012C & 0xFF00) >> 8 = 1.
		int big = (b & 0xff00) >> 8;
		return big;
	}

	// 低位
	public static int IntToHexLow(int b)
	{
		// Takes bits 0 to 7; for example, 300 gives 0x2C, which is 44.
		int little = b & 0xff;
		return little;
	}

	// 拼接16进制
	public static String Bytes2HexString(byte[] b)
	{
		String ret = "";
		for (int i = 0; i < b.length; i++)
		{
			// Masking with 0xFF stops sign extension, so (byte)0x87, which is -121, becomes 135
			// and then "87". A single digit is padded, so 8 gives "08". Each byte therefore adds
			// exactly two characters.
			String hex = Integer.toHexString(b[i] & 0xFF);
			if (hex.length() == 1)
			{
				hex = '0' + hex;
			}
			ret += hex.toUpperCase();
		}
		return ret;
	}

	// 下发数据
	@Override
	public boolean send(AbstractButton source)
	{
		// All three fields must hold decimal integers; empty or non-numeric text is rejected
		// with a message.
		int phase, index, retval;
		try
		{
			// Empty or non-numeric text throws NumberFormatException, which the catch below turns
			// into a message.
			phase = Integer.parseInt(txtPHASE.getText());
			index = Integer.parseInt(txtINDEX.getText());
			retval = Integer.parseInt(txtRETVAL.getText());
		}
		catch (NumberFormatException e)
		{
			ZCFixPanel.showMessageDialog(this, "请输入有效的整数");
			return false;
		}
		if (txtPHASE.getText() != null && txtINDEX.getText() != null && txtRETVAL.getText() != null)
		{
			// A negative phase or index returns false with no message; retval may be negative, and
			// -1 gives the bytes 0xFF 0xFF.
			if (phase < 0 || index < 0)
			{
				return false; // 防止间歇输入值错误
			}
			else
			{
				// 获取高低位
				byte indexhigh = (byte) IntToHexHigh(index);
				byte indexlow = (byte) IntToHexLow(index);
				byte phasehigh = (byte) IntToHexHigh(phase);
				byte phaselow = (byte) IntToHexLow(phase);
				byte retvalhigh = (byte) IntToHexHigh(retval);
				byte retvallow = (byte) IntToHexLow(retval);
				// 拼接反馈数据
				byte[] bs = new byte[20];
				// 起始符
				bs[0] = (byte) 0x87;
				// The frame is 20 bytes, and positions 2, 4, 6, 8 and 10 are never written, so
				// they stay 0 from array creation.
				bs[1] = (byte) 0xCD;
				// 数据长度
				bs[3] = (byte) 8;
				// 数据标识
				bs[5] = (byte) 12;
				// 机器人设备号
				bs[7] = (byte) 1;
				// 接收ID
				bs[9] = (byte) 109;
				// 发送ID
				bs[11] = (byte) 8;
				// 数据
				// agv指令
				bs[12] = indexhigh;
				// For index 300 these two bytes are 0x01 and 0x2C.
				bs[13] = indexlow;
				// 反馈指令
				bs[14] = (byte) 1;
				bs[15] = (byte) 20;

				// 下发数据
				bs[16] = phasehigh;
				bs[17] = phaselow;
				bs[18] = retvalhigh;
				bs[19] = retvallow;

				byte[] b = bs;
				// Shows the 20-byte frame as 40 hex characters.
				txtMESSAGE.setText(Bytes2HexString(b));
				System.out.println("反馈agv动作数据:" + Bytes2HexString(b));

				// 组装数据
				Object param = new Object[] { phase, index, retval };
				// 发送数据
				ObjectFromServlet ofs = SecureAccesser.commitRequest(99, 86, param);
				// The request carries only the three integers; the byte frame is shown and printed
				// but not sent.
				if (SecureAccesser.isSuccess(ofs, this))
				{
					ZCFixPanel.showMessageDialog(this, "下发成功");
					// Clears MESSAGE, PHASE and INDEX, but RETVAL keeps its value for the next
					// send.
					txtMESSAGE.setText(null);
					txtPHASE.setText(null);
					txtINDEX.setText(null);
				}
				// Returns false whether the request succeeded or failed.
				return false;
			}

		}
		return false;
	}

	@Override
	protected Object getNewData()
	{
		return null;
	}

	@Override
	public boolean connect(AbstractButton source)
	{
		// This panel does not use connect, and it returns false without any request; closed,
		// connect1, closed1 and send1 below do the same.
		return false;
	}

	@Override
	public boolean closed(AbstractButton source)
	{
		return false;
	}

	@Override
	public boolean connect1(AbstractButton source)
	{
		return false;
	}

	@Override
	public boolean closed1(AbstractButton source)
	{
		return false;
	}

	@Override
	public boolean send1(AbstractButton source)
	{
		return false;
	}

	public boolean save(AbstractButton source)
	{
		return false;
	}

}
