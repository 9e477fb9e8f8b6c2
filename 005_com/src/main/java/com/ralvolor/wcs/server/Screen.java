/*
 * Keeps a static registry of LED screens, each keyed by an entrance object and a controller
 * address, and sends text to them through LedBX4K controllers. addInstance creates each screen and
 * either parses serial settings into a new controller or reuses the last one created. The static
 * writeMessage stamps the receive time and queues a ScreenData entry in a shared synchronized
 * list. A daemon thread started on the first write drains that list every WRITE_INTERVAL
 * milliseconds. A screen with a positive clear period is also scheduled on one shared daemon
 * Timer, which shows its clear message once no message has arrived within that period. release
 * clears the queue, stops the thread and timer, closes every port and forgets all screens.
 */
package com.ralvolor.wcs.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Screen extends TimerTask{
	
	private final Object entrance;
	/**
	 * lastestReceivedTime is -1 once the clear message has been shown; clearPeriod is in
	 * milliseconds, with 0 meaning the screen is never cleared.
	 */
	private long lastestReceivedTime=0,clearPeriod=0;
	private final String address;
	private final LedBX4K led;
	private String clearMessage = ",",initialMessage=null;
	
	/**
	 * One queue serves all screens: callers add entries and WriteTask removes them.
	 */
	private static List<ScreenData> dataToWrite = Collections.synchronizedList(new LinkedList<ScreenData>());
	private static Thread writeTask;
	public final static int WRITE_INTERVAL = 1000;
	private static Timer timerClearScreen;
	private static Screen[] instances;
	static List<LedBX4K> leds = new ArrayList<LedBX4K>();
	
	private Screen(LedBX4K led,Object entrance,String address) {
		this.led = led;
		this.entrance = entrance;
		this.address = address;
	}

	/**构建一个屏幕实例，该实例可以写入文本。
	 * @param entrance 消息来源或者目标，用于查找屏幕
	 * @param address 屏幕对应的控制卡的地址，逗号前为屏号。<br>
	 * @param otherParameters 波特率[,宽度[,总高度[,最大行数]]]；与serialNo同为null时共用最后创建的控制器。<br>
	 * @param clearPeriod 清屏时间间隔，单位分钟，若写0则不会清屏，画面一旦有值就一直显示到有下一个新值。<br>
	 * @param serialNo 串口号；与otherParameters同为null时共用最后创建的控制器。<br>
	 * @param clearMessage 清屏时显示的消息，若null则默认为逗号“,”。<br>
	 * @param defaultMessage 初始消息，可为null。<br>
	 */
	public static Screen addInstance(Object entrance,String address,String otherParameters,
			int clearPeriod,String serialNo,
			String clearMessage,String defaultMessage){
		
		// The array grows by one on each call, and the new screen takes the last slot.
		if(instances==null){
			instances = new Screen[1];
		}else {
			Screen[] old = instances;
			instances = new Screen[old.length+1];
			System.arraycopy(old, 0, instances, 0, old.length);
		}
		
		LedBX4K led;
		// Reusing a controller reads the last entry of leds, so at least one controller must
		// already exist. Otherwise otherParameters must not be null, even when only serialNo is
		// given.
		if(serialNo==null && otherParameters==null){
			led = leds.get(leds.size()-1);
		}else {
			// For "9600,128,32,2" the baud rate is 9600, width 128, totalHeight 32 and maxRows 2;
			// "9600" alone sets only the baud rate.
			int indexSep = otherParameters.indexOf(',');
			if(indexSep<0) indexSep = otherParameters.length();
			
			int baudrate = Integer.parseInt(otherParameters.substring(0, indexSep));
			led = new LedBX4K(serialNo,baudrate);
			leds.add(led);
			
			if(indexSep<otherParameters.length()){
				int indexSep2 = otherParameters.indexOf(',', indexSep+1);
				if(indexSep2<0) indexSep2=otherParameters.length();
				led.width = Integer.parseInt(otherParameters.substring(indexSep+1, indexSep2));
				if(indexSep2<otherParameters.length()){
					indexSep = indexSep2;
					indexSep2 = otherParameters.indexOf(',', indexSep+1);
					if(indexSep2<0) indexSep2=otherParameters.length();
					led.totalHeight = Integer.parseInt(otherParameters.substring(indexSep+1, indexSep2));
					if(indexSep2<otherParameters.length()){
						indexSep = indexSep2;
						indexSep2 = otherParameters.indexOf(',', indexSep+1);
						if(indexSep2<0) indexSep2=otherParameters.length();
						led.maxRows = Integer.parseInt(otherParameters.substring(indexSep+1, indexSep2));
					}
				}
			}
		}
		
		Screen newScreen = instances[instances.length-1] = new Screen(led, entrance, address);
		// Minutes become milliseconds, so 5 gives 300000. The product is computed in int, so
		// periods above 35791 minutes overflow.
		newScreen.clearPeriod = clearPeriod>0? clearPeriod*60*1000:0;
		
		if(clearMessage!=null)newScreen.clearMessage = clearMessage;
		if(defaultMessage!=null)newScreen.initialMessage=defaultMessage;
		if(clearPeriod>0){
			if(timerClearScreen==null) timerClearScreen = new Timer(true);
			// The first run comes one period after creation and then repeats every period.
			timerClearScreen.schedule(newScreen, newScreen.clearPeriod, newScreen.clearPeriod);
		}
		return newScreen;
	}
	
	public static boolean hasAnyScreen(){
		if(instances==null || instances.length<=0) return false;
		else return true;
	}

	@Override
	public void run() {//超过清屏间隔没有新消息时显示清屏消息
		// With a period of 300000 and the last message at time t, a run at t+300000 shows the
		// clear message and sets -1. Later runs keep repainting it until a new message resets the
		// time. This call goes straight to the controller on the timer thread and does not use the
		// queue.
		if(lastestReceivedTime==-1 || System.currentTimeMillis()-lastestReceivedTime>=clearPeriod){
			led.showString(address, clearMessage);
			if(lastestReceivedTime!=-1)lastestReceivedTime=-1;
		}
	}

	/**根据名称查找对应的屏显实例
	 * @param screenID 屏幕名称，与创建实例时的entrance比较
	 * @return null或者指定的Screen实例
	 * @throws RuntimeException 名称未识别时*/
	public static Screen getScreenInstance(String screenID){
		// A null id returns null, but an id that matches no screen throws. Matching uses
		// String.equals, so only String entrances can match.
		if(screenID==null || instances==null) return null;
		
		for(int i=0;i<instances.length;i++){
			Screen screen = instances[i];
			if(screenID.equals(screen.entrance)){
				return screen;
			}
		}
		
		throw new RuntimeException("未识别的显示屏名称 "+screenID);
	}
	
	public static void writeMessage(Object entrance,String message){
		if(instances==null) return;
				
		for(int i=0;i<instances.length;i++){
			Screen screen = instances[i];
			// A null entrance broadcasts to every screen; a non-null entrance stops at the first
			// match.
			if(entrance==null || entrance.equals(screen.entrance)){
				screen.lastestReceivedTime = System.currentTimeMillis();
				screen.writeMessage(message);
				if(entrance!=null) break;
			}
		}
		
		if(writeTask==null){
			writeTask = new Thread(new WriteTask(),"Screen");
			writeTask.setDaemon(true);
			writeTask.start();
		}
	}

	private void writeMessage(String message) {//null时用清屏消息显示
		writeMessage(address,message);
	}
	
	private void writeMessage(String address,String contentToShow) {
		// A null message displays the clear message.
		if(contentToShow==null) contentToShow = clearMessage;
		
		{
			ScreenData newLineInfo = new ScreenData(led,address,contentToShow);
			// An identical pending entry is removed and re-added at the tail, so it is sent only
			// once. New content for the same address does not replace older content, so both are
			// sent in order.
			if(dataToWrite.size()>0){
				dataToWrite.remove(newLineInfo);
			}
			dataToWrite.add(newLineInfo);
		}
	}
	
	class ScreenData{
		LedBX4K led;
		String address,contentToShow;
		ScreenData(LedBX4K led,String addr,String content){
			this.led = led;
			address = addr;
			contentToShow = content;
		}
		
		@Override
		public boolean equals(Object object) {
			if(object instanceof ScreenData){
				ScreenData another = (ScreenData)object;
				// The controller is compared by identity, address and content by equals.
				if(another.led==this.led && another.address.equals(this.address) && another.contentToShow.equals(this.contentToShow)) return true;
				else return false;
			}else return false;
		}
	}
	
	static class WriteTask implements Runnable{
		@Override
		public void run() {
// The loop ends when release sets writeTask to null or interrupts the sleep.
erroExit:	while(writeTask!=null){
				try{
					Thread.sleep(WRITE_INTERVAL);
				} catch (InterruptedException e) {
					break erroExit;
				}
				try{
					if(dataToWrite.size()>0){
						writeSceenOnce(dataToWrite);
					}
				}catch(Exception e){
					if(e instanceof NullPointerException){
						e.printStackTrace();
					}else {
						System.err.println(Screen.class.getName()+"::"+e);
					}
					dataToWrite.clear();
				}
			}
		}

		private void writeSceenOnce(List<ScreenData> allData) throws IOException {
			// Draining goes on until the list is empty, so entries added during a pass are sent in
			// the same pass.
			while(allData.size()>0){
				ScreenData line = allData.remove(0);
				if(line!=null) line.led.showString(line.address, line.contentToShow);
			}
		}
	}
	
	public void showInitialMessage(){
		if(initialMessage!=null){
			writeMessage(initialMessage);
		}
	}
	
	public static void restartAll(){
		if(Screen.instances!=null) for(Screen x:Screen.instances) x.restart();
	}
	
	public void restart(){//端口已打开时关机再开机
		// The controller is power-cycled only while its port is open.
		if(led!=null && led.isPortOpened()){
			int screenID = getScreenID();
			led.shutdown(screenID);//关机
			led.open(screenID);//开机
		}
	}
	
	public void 关机(){
		if(led!=null) led.shutdown(getScreenID());
	}
	public void 删节目(){
		if(led!=null) led.removeAllProgramFiles(getScreenID());
	}

	private int getScreenID() {
		int screenID;
		// The screen number comes before the comma, so "3,1" and "3" both give 3. An address
		// starting with a comma is parsed whole and throws NumberFormatException.
		int indexSep=address.indexOf(",");
		if(indexSep>0){
			screenID = Integer.parseInt(address.substring(0,indexSep).trim());
		}else {
			screenID = Integer.parseInt(address);
		}
		return screenID;
	}
	public void 开机(){
		if(led!=null) led.open(getScreenID());
	}
	
	public static void showInitialMessages(){
		if(Screen.instances!=null) for(Screen x:Screen.instances) x.showInitialMessage();
	}
	
	public static void 全部关机(){
		if(Screen.instances!=null) for(Screen x:Screen.instances) x.关机();
	}
	public static void 全部开机(){
		if(Screen.instances!=null) for(Screen x:Screen.instances) x.开机();
	}
	public static void release(){
		try{
			dataToWrite.clear();
			if(writeTask!=null){
				writeTask.interrupt();
				writeTask=null;
			}
			// Cancelling the shared Timer stops the clear tasks of every screen.
			if(timerClearScreen!=null){
				timerClearScreen.cancel();
				timerClearScreen=null;
			}
			// If any step throws, the steps after it are skipped and the exception is ignored.
			for(int i=leds.size()-1;i>=0;i--){
				LedBX4K led = leds.get(i);
				led.closePort();
				leds.remove(led);
			}
			Screen.instances = null;
		}catch(Exception e){
			//do nothing
		}
	}

}
