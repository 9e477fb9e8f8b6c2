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

public class AgvCar extends DeviceFacade<Agv> implements MessageHandler, MotorStatusChangeObserver, MessageResender {

	List<Instruction> insts=new ArrayList<Instruction>(2);//执行指令
	LogWriter lw;
	int agvaddr=0;
	/**
	 * 获得agv指令
	 * @param methodName 取车辆id的Instruction方法名
	 * @param isDown 取下or放货
	 * @return
	 */
	Instruction getExcuteInstruction(String methodName,String isDown) {
		Class classType = Instruction.class;
		Instruction inst=null;
		try {
			// methodName must name a public no-argument Instruction method whose result is
			// compared with agvaddr as decimal text.
			Method idMethod = classType.getMethod(methodName);
			if(insts.size()==1){
				// With one instruction only the car id must match and isDown is ignored; with
				// several, id and isDown must both match and the first hit wins. Returns null if
				// the list is empty, nothing matches, or reflection fails.
				if(Integer.toString(agvaddr).equals(idMethod.invoke(insts.get(0), null))){
					inst=insts.get(0);
				}
			}else if(insts.size()>1){
				for(int i=0;i<insts.size();i++){
					if(Integer.toString(agvaddr).equals(idMethod.invoke(insts.get(i), null))){
						if(isDown.equals(insts.get(i).getIsDownAgv())){
							inst=insts.get(i);
							break;
						}
					}
				}
			}
		} catch (NoSuchMethodException  | SecurityException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return inst;
	}

	public void logwrite(int[] msg){
		// 十进制形式只拼接不输出，仅记录十六进制形式
		String decimal="十进制接收：";
		String hex="十六进制接收：";
		// msg needs at least 28 entries; each pair is high byte first, e.g. 0x01,0x2C gives 300.
		decimal+="index:"+(msg[12]*256+msg[13]);
		hex+="index:"+hexToString(msg[12])+hexToString(msg[13]);
		decimal+="/phase:"+(msg[16]*256+msg[17]);
		hex+="/phase:"+hexToString(msg[16])+hexToString(msg[17]);
		decimal+="/可变参数:"+(msg[18]*256+msg[19]);
		hex+="/可变参数:"+hexToString(msg[18])+hexToString(msg[19]);
		decimal+="/车id:"+msg[20];
		hex+="/车id:"+hexToString(msg[20]);
		decimal+="/车辆状态码:"+(msg[18]*256+msg[19]);
		hex+="/车辆状态码:"+hexToString(msg[18])+hexToString(msg[19]);
		decimal+="/ikey:"+(msg[26]*256+msg[27]);
		hex+="/ikey:"+hexToString(msg[26])+hexToString(msg[27]);
		debug(hex);
		lw.log("进入到设备对象中，设备id--"+this.toString().concat("  ").concat(hex), 3);
	}
	/**
	 * 16进制变String
	 * @param b
	 * @return
	 */
	String hexToString(int b){
		String string="";
		// Pads 0–15 to two digits so each byte shows as two characters, e.g. 10 gives "0A".
		string=b<16?"0"+Integer.toHexString(b):Integer.toHexString(b);
		string=string.toUpperCase();
		return string;
	}
	/**
	 * byte[]转hex 0B0D0F
	 * @param b
	 * @return
	 */
	public static String Bytes2HexStringring(byte[] b) {
        String ret = "";
        for (int i = 0; i < b.length; i++) {
            // Masking stops sign extension: byte -1 gives "FF", not "ffffffff".
            String hex = Integer.toHexString(b[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            ret += hex.toUpperCase();
        }
        return ret;
    }
	/**
	 * byte[]转hex 0B0D0F
	 * @param b
	 * @return
	 */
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
	 * 整形二位转十六进制高八位
	 * @param sreceive,需要转的HEX
	 * @return
	 */
    public static int IntToHexHigh(int sreceive){
		// Keeps bits 8–15 only, e.g. 0x1234 gives 0x12.
		return (sreceive & 0xff00) >>8;
	}

	/**
	 * 整形二位转十六进制低八位
	 * @param sreceive,需要转的HEX
	 * @return
	 */
	public static int IntToHexLow(int sreceive){
		// Keeps bits 0–7 only, e.g. 0x1234 gives 0x34.
		return sreceive & 0xff;
	}
}
