package com.ralvolor.wcs.server;

import com.ralvolor.mcs.server.MessageResender;
import com.ralvolor.mcs.server.MotorStatusChangeObserver;
import com.solrinix.comm.MessageHandler;
import com.solrinix.log.LogWriter;
import com.solrinix.stock.Agv;
import com.solrinix.stock.Instruction;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class AgvCar2 extends DeviceFacade<Agv> implements MessageHandler,MotorStatusChangeObserver,MessageResender {
	List<Instruction> insts = new ArrayList<>(2);
	int agvaddr = 0;
	LogWriter lw;

	/**
	 * 通过反射调用指令的指定方法，查找与本车地址匹配的指令；
	 * 多条指令时还需与isDownAgv一致。
	 */
	Instruction getExcuteInstruction(String methodName,String isDownAgv) {
		Instruction result = null;
		Class cls = Instruction.class;
		Method method;
		try {
			// A null parameter list means a no-argument method is looked up. Its result must equal
			// the car address as a decimal string, so 5 must be returned as "5".
			method = cls.getMethod(methodName, null);
			// With exactly one instruction, isDownAgv is not checked. With several, the first
			// instruction matching both the address and isDownAgv wins.
			if (insts.size() == 1) {
				if (Integer.toString(this.agvaddr).equals(
						method.invoke(this.insts.get(0), null)))
					result = insts.get(0);
			} else if (insts.size() > 1) {
				for (int i=0;i<insts.size();i++) {
					if (Integer.toString(this.agvaddr).equals(
							method.invoke(this.insts.get(i), null))&& isDownAgv.equals(insts.get(i).getIsDownAgv())) {
						return insts.get(i);
					}
				}
			}

		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		

		// Returns null for an empty list, when nothing matches, or when reflection fails.
		// Reflection errors are only printed.
		return result;

	}

	/**
	 * 将报文中的主要字段打印到日志中
	 */
	public void logwrite(int[] Bytes) {
		String s1;

		String hex_title = "十六进制接收：";
		String dec_title = "十进制接收：";
		String s = dec_title;

		// Fields are two bytes, high byte first. Bytes 0x01 and 0x2C give 300.
		s = dec_title + "index:"
				+ (int) (Bytes[12] * 256 + (int) Bytes[13]);
		s1 = hex_title + "index:" + hexToString(Bytes[12])
				+ hexToString(Bytes[13]);
		s +="/phase:" + (int) (Bytes[16] * 256 + (int) Bytes[17]);
		s1 +="/phase:" + hexToString(Bytes[16])
				+ hexToString(Bytes[17]);
		s += "/可变参数:" + ((int) (Bytes[18] * 256 + (int) Bytes[19]));
		s1 += "/可变参数:" + hexToString(Bytes[18])
				+ hexToString(Bytes[19]);
		s += "/车id:" + (int) Bytes[20];
		s1 += "/车id:" + hexToString((int) Bytes[20]);
		
		s += "/车辆状态码:"+ (int) (Bytes[18] * 256 + (int) Bytes[19]);
		s1 += "/车辆状态码:"+ hexToString(Bytes[18])
				+ hexToString(Bytes[19]);
		s += "/ikey:"
				+ ((int) (Bytes[26] * 256 + (int) Bytes[27]));
		s1 += "/ikey:"
				+ hexToString(Bytes[26]) + hexToString(Bytes[27]);
		this.debug(s1);
		lw.log("进入到设备对象中，设备id--" + toString().concat("  ").concat(s1),
				3);
	}

	String hexToString(int b) {
		String str = "";
		// Pads to two digits, so 10 gives "0A".
		if (b < 16) {
			str = "0" + Integer.toHexString(b);
		} else {
			str = Integer.toHexString(b);
		}
		return str.toUpperCase();
	}

	
	/**
	 * 将byte字符转换成十六进制的形式。
	 * 
	 * */
	public static String Bytes2HexStringring(byte[] b) {
		String ret = "";
		for (int i = 0; i < b.length; i++) {
			// & 0xFF turns signed bytes into 0..255, so -1 gives "FF".
			String hex = Integer.toHexString(b[i] & 0xFF);
			if (hex.length() == 1) {
				hex = '0' + hex;
			}
			ret += hex.toUpperCase();

		}
		return ret;
	}
	/**
	 * 将报文以大写的十六进制字符方式输出。
	 * 
	 * */
	public static String Bytes2HexString(byte[] b) {
		String ret = "";
		for (int i = 0; i < b.length; i++) {
			String hex = Integer.toHexString(b[i] & 0xFF);
			if (hex.length() == 1) {
				hex = '0' + hex;
			}
			ret += hex.toUpperCase();

		}
		return ret;
	}

	/**
	 * 将16位的十进制数转换成16进制中的高8位
	 */

	public static int IntToHexHigh(int n) {
		// Only bits 8..15 are kept, so 0x1234 gives 0x12 and IntToHexLow gives 0x34.
		return (n & 0XFF00) >> 8;
	}

	/**
	 * 将16位的十进制数转换成16进制中的低8位
	 */
	public static int IntToHexLow(int n) {
		return n & 0X00FF;

	}

	

}
