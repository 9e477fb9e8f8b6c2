/*
 * Drives LED display screens, each tied to an entrance key and an address on a LedBX4K controller.
 * addInstance appends to a static array, reusing the last controller when no port and layout are
 * given. writeMessage queues text in a shared list, and one daemon thread started on first use
 * sends the queued items every WRITE_INTERVAL ms. Each Screen is also a TimerTask on one shared
 * timer that shows its clear message once no message has come in for clearPeriod. release stops
 * both background jobs and closes every port.
 */
package com.ralvolor.wcs.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Screen extends TimerTask {
	private final Object entrance;
	private long lastestReceivedTime = 0;
	private long clearPeriod = 0;
	private final String address;
	private String clearMessage = ",";
	private String initialMessage = null;
	/**
	 * FIFO queue shared by every screen; producers add under the list's lock and WriteTask removes
	 * from the head.
	 */
	private static List<ScreenData> dataToWrite = Collections.synchronizedList(new LinkedList<ScreenData>());
	private static Thread writeTask;
	public static final int WRITE_INTERVAL = 1000; 
	private static Timer timerClearScreen;
	/**
	 * Grown by one slot per addInstance call; the new screen always goes in the last slot.
	 */
	private static Screen[] instances;
	static List<LedBX4K> leds = new ArrayList<>();
	private final LedBX4K led;  //型号
	
	private Screen(LedBX4K led, Object entrance, String address){
		this.led = led;
		this.entrance = entrance;
		this.address = address;
	}
	
	/**
	 * 创建新的Screen实例
	 * @param entrance
	 * @param address 当多个LED共用一条串行口线时，此参数中包含ID，例如 "1,0.,"
	 * @param clearMinutes
	 * @param clearMessage 
	 * @param initialMessage 可以 为null，则启动时不显示
	 */
	public static Screen addInstance(Object entrance, String address, String layout
			, int clearMinutes, String port, String clearMessage, String initialMessage) {
		//LedBX4K需要使用ledNo，但显示时需要screenAddress
		if(instances == null){
			instances = new Screen[1];
		}else{
			Screen[] temp = instances;
			instances = new Screen[instances.length + 1];
			System.arraycopy(temp, 0, instances, 0, temp.length);
		}
		LedBX4K led;
		// With neither port nor layout, the screen shares the last created controller, i.e.
		// another ID on the same serial line.
		if(port == null && layout == null){
			led = leds.get(leds.size() - 1);  //上一个
		}else{
			// Layout is "ledNo[,width[,totalHeight[,maxRows]]]", e.g. "2,128,32,4" gives ledNo 2,
			// width 128, totalHeight 32, maxRows 4; missing trailing parts keep the controller's
			// defaults.
			int p = layout.indexOf(',');
			if(p < 0){
				p = layout.length();
			}
			int ledNo = Integer.parseInt(layout.substring(0, p));
			led = new LedBX4K(port, ledNo);
			leds.add(led);
			if(p < layout.length()){
				int p1 = layout.indexOf(',', p+1);
				if(p1 < 0){
					p1 = layout.length();
				}
				led.width = Integer.parseInt(layout.substring(p+1, p1));
				if(p1 < layout.length()){
					int p0 = p1;
					p1 = layout.indexOf(',', p0+1);
					if(p1 < 0){
						p1 = layout.length();
					}
					led.totalHeight = Integer.parseInt(layout.substring(p0+1, p1));
					if(p1 < layout.length()){
						p0 = p1;
						p1 = layout.indexOf(',', p0+1);
						if(p1 < 0){
							p1 = layout.length();
						}
						led.maxRows = Integer.parseInt(layout.substring(p0+1, p1));
					}
				}
			}
		}
		Screen screen = instances[instances.length-1] = new Screen(led, entrance, address);
		// Minutes to milliseconds, e.g. 5 gives 300000; zero or less turns clearing off.
		screen.clearPeriod = clearMinutes > 0 ? (clearMinutes*60*1000) : 0;
		if(clearMessage != null)
			screen.clearMessage = clearMessage;
		if(initialMessage != null)
			screen.initialMessage = initialMessage;
		if(clearMinutes > 0){  //每隔clearPeriod清屏一次 
			if(timerClearScreen == null)
				timerClearScreen = new Timer(true);
			// Fixed-delay schedule; the first run comes one full period after registration.
			timerClearScreen.schedule(screen, screen.clearPeriod, screen.clearPeriod);
		}
		return screen;
	}
	public static boolean hasAnyScreen(){
		if(instances != null && instances.length > 0){
			return true;
		}else
			return false;
	}
	//当清空屏规则设定后，定时清屏
	@Override
	public void run() {
		// -1 marks "already cleared", so later ticks resend the clear message until a new message
		// resets the time.
		if(lastestReceivedTime == -1 || System.currentTimeMillis() - lastestReceivedTime >= clearPeriod){
			led.showString(address, clearMessage);
			if(lastestReceivedTime != -1)
				lastestReceivedTime = -1;
		}
	}
	
	public static Screen getScreenInstance(String entranceName){
		if(entranceName == null || instances == null)
			return null;
		for(int i = 0; i < instances.length; i++){
			Screen screen = instances[i];
			if(entranceName.equals(screen.entrance))
				return screen;
		}
		// A null name or no screens gives null, but an unknown name throws.
		throw new RuntimeException("未识别的显示屏名称 " + entranceName);
	}
	public static void writeMessage(Object entrance, String message){
		if(instances == null)
			return;
		for(int i = 0; i < instances.length; i++){
			Screen screen = instances[i];
			// A null entrance writes to every screen; otherwise only the first match is written.
			if(entrance == null || entrance.equals(screen.entrance)){
				screen.lastestReceivedTime = System.currentTimeMillis();
				screen.writeMessage(message);
				if(entrance != null)  //不是null的话就只写一次
					break;			
			}
		}
		// Started lazily and as a daemon, so it does not keep the JVM alive; release nulls it so
		// the next write starts a new one.
		if(writeTask == null){
			writeTask = new Thread(new WriteTask(), "Screen");
			writeTask.setDaemon(true);
			writeTask.start();
		}
	}

	private void writeMessage(String message){
		writeMessage(address, message);
	}
	
	/**
	 * 
	 * @param address 显示屏地址
	 * @param message - 要显示的文字，为null时显示清屏信息
	 */
	private void writeMessage(String address, String message){
		// A null message shows the clear message instead.
		if(message == null)
			message = clearMessage;
		ScreenData data = new ScreenData(led, address, message);
		dataToWrite.add(data);
	}
	public void showInitialMessage(){
		if(initialMessage != null)
			writeMessage(initialMessage);
	}
	public static void restartAll(){
		if(instances != null)
			for(Screen screen : instances)
				screen.restart();
	}
	public void restart(){
		// Restart needs an open port; the power and delete methods below only need a controller.
		if(led != null && led.isPortOpened()){
			int screenID = getScreenID();
			
			led.shutdown(screenID);
			led.open(screenID);
		}
	}
	public void 关机(){
		if(led != null){			
			int screenID = getScreenID();
			
			led.shutdown(screenID);
		}
	}
	public void 删节目(){
		if(led != null){			
			int screenID = getScreenID();
			
			led.removeAllProgramFiles(screenID);
		}
	}
	private int getScreenID() {
		int screenID;  
		// The screen ID is the number before the first comma, e.g. "1,0.," gives 1; with no comma
		// the whole address is parsed.
		int commaPos = address.indexOf(",");
		if(commaPos > 0){
			screenID = Integer.parseInt(address.substring(0, commaPos).trim());
		}else{
			screenID = Integer.parseInt(address);
		}
		return screenID;
	}
	public void 开机(){
		if(led != null){			
			int screenID = getScreenID();
			
			led.open(screenID);
		}
	}
	public static void showInitialMessages(){
		if(instances != null)
			for(Screen screen : instances)
				screen.showInitialMessage();
	}
	public static void 全部关机(){
		if(instances != null)
			for(Screen screen : instances){
				screen.关机();
			}
	}
	public static void 全部开机(){
		if(instances != null)
			for(Screen screen : instances){
				screen.开机();
			}
	}
	public static void release(){
		// Any exception during shutdown is dropped.
		try{
			dataToWrite.clear();
			if(writeTask != null){
				writeTask.interrupt();
				writeTask = null;
			}
			if(timerClearScreen != null){
				timerClearScreen.cancel();
				timerClearScreen = null;
			}
			for(int i = leds.size()-1; i >= 0; i--){
				LedBX4K led = leds.get(i);
				led.closePort();
				leds.remove(led);
			}
			instances = null;
		}catch(Exception e){
		}
	}
	static class WriteTask implements Runnable {
		
		@Override
		public void run() {		
			// Ends when release nulls writeTask or interrupts the sleep.
			while(writeTask != null) {
				try {
					Thread.sleep(WRITE_INTERVAL);
						
					try{
						if(dataToWrite.size() > 0)
							writeSceenOnce(dataToWrite);
					} catch(Exception e){ 
						if(e instanceof NullPointerException)
							e.printStackTrace();
						else
							System.err.println(Screen.class.getName() + "::" + e);
						// After any failure the rest of the queue is dropped rather than retried.
						dataToWrite.clear();
					}
				} catch (InterruptedException e) {
					break;
				}
			}			
		}
		private void writeSceenOnce(List<ScreenData> all) throws IOException{
			// Drains the whole queue in one pass, in the order the messages were added.
			while(all.size() > 0){
				ScreenData data = all.remove(0);
				if(data != null){
					data.led.showString(data.address, data.contentToShow);
				}
			}
		}
	}
	class ScreenData{
		LedBX4K led;
		String address;
		String contentToShow;
		ScreenData(LedBX4K led, String Address, String ContentToShow){
			this.led = led;
			this.address = Address;
			this.contentToShow = ContentToShow;
		}
	}
}
