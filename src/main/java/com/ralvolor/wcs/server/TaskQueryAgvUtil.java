/*
 * Polls an AGV dispatch service over HTTP for the state of transport orders and vehicles, and
 * feeds the results back into the WCS and to a MES call. The constructor starts three one-second
 * timers at once. Two of them walk the order numbers from InstAnalyzer.findAgvNo, split by the
 * Instruction's agvtype, and update the Instruction status, call JkManager and AgvClientMagic.mes.
 * The third reads the vehicle list and forwards a reduced JSON array to
 * HttpClientUtil.callMesService(13, ...). The static base URLs must be set through the setters
 * before construction, and the shared putFinishedNotified set makes sure a finished dump is
 * reported once per order across polls.
 */
package com.ralvolor.wcs.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ralvolor.wcs.data.HttpClientUtil;
import com.solrinix.log.LogWriter;
import com.solrinix.stock.Instruction;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

public class TaskQueryAgvUtil {
	/**
	 * Base URL that timestatus fetches as is, because it passes an empty param to sendGet. The
	 * timers read all four static URLs on every run, so a setter call takes effect on the next
	 * tick.
	 */
	public static String deviceserviceURL;
	/**
	 * Base URL for the vehicle list fetched by timestatus1, which is the status timer the
	 * constructor starts.
	 */
	public static String deviceserviceURL2;
	/**
	 * Base for requests about orders whose agvtype is "1". The order number and any suffix are
	 * appended with no separator, so base B and order 42 give B42 or B42/interact.
	 */
	public static String serviceURL;
	/**
	 * Base for every agvtype other than "1", including a null agvtype.
	 */
	public static String serviceURL2;

	/**
	 * Set by start and cleared by end; RecvThread keeps looping while it is true.
	 */
	boolean bConnected = false;

	Thread tRecv;
	Thread tHeartBeat;
	JkManager jk;
	LogWriter lw;
	String ip;
	InstAnalyzer analyzer;
	/**
	 * Order numbers whose dump-finished status has already been sent to JkManager. It is a
	 * concurrent set because both order timers run on their own Timer threads and touch it. add
	 * returns false for a number already present, which gives one notification per order.
	 */
	private final Set<Integer> putFinishedNotified = ConcurrentHashMap.newKeySet();

	public static String getDeviceServiceURL() {
		return deviceserviceURL;
	}

	public static String getDeviceServiceURL2() {
		return deviceserviceURL2;
	}

	public static void setDeviceServiceURL(String deviceserviceURL) {
		TaskQueryAgvUtil.deviceserviceURL = deviceserviceURL;
	}

	public static void setDeviceServiceURL2(String deviceserviceURL2) {
		TaskQueryAgvUtil.deviceserviceURL2 = deviceserviceURL2;
	}

	public static String getServiceURL() {
		return serviceURL;
	}

	public static String getServiceURL2() {
		return serviceURL2;
	}

	public static void setServiceURL(String serviceURL) {
		TaskQueryAgvUtil.serviceURL = serviceURL;
	}

	public static void setServiceURL2(String serviceURL2) {
		TaskQueryAgvUtil.serviceURL2 = serviceURL2;
	}

	/**
	 * The fields are assigned before the timers are created, because each task reads jk, analyzer
	 * and lw. Each call below makes its own Timer, so three background threads run, with the first
	 * run after 1 s.
	 */
	public TaskQueryAgvUtil(JkManager jk, InstAnalyzer analyzer, LogWriter lw) {
		this.jk = jk;
		this.analyzer = analyzer;
		this.lw = lw;
		// 指令执行状态 定时任务(agvtype为1)
		timetask();
		// 指令执行状态 定时任务(agvtype不为1)
		timetask1();
		// 查询agv 状态,并且上报mes
		timestatus1();
	}

	/**
	 * 向指定URL发送GET方法的请求
	 *
	 * @param url
	 * @param param
	 * @param encoding
	 * @return
	 */
	public static String sendGet(String url, String param, String encoding) {
		// Appends param to url with no separator and joins the body lines without line breaks. It
		// returns null on any IOException, including a malformed URL, a failed connect or a status
		// of 400 or above, which getInputStream raises.
		String result = null;
		HttpURLConnection urlConnection = null;
		try {
			url = url + param;
			URL mURL = new URL(url);
			urlConnection = (HttpURLConnection) mURL.openConnection();
			// Connect waits at most 5 s, and each read of the body at most 15 s. The read timeout
			// still applies although it is set after connect.
			urlConnection.setConnectTimeout(5 * 1000);
			urlConnection.setRequestMethod("GET");
			urlConnection.connect();
			urlConnection.setReadTimeout(15 * 1000);
			BufferedReader in = new BufferedReader(
					new InputStreamReader(urlConnection.getInputStream(), encoding));
			StringBuilder sb = new StringBuilder(1024);
			String line;
			while ((line = in.readLine()) != null) {
				sb.append(line);
			}
			in.close();
			urlConnection.disconnect();
			return sb.toString();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return result;
	}

	/**
	 * 请求订单状态
	 *
	 * @param orderNum
	 * @param charset
	 * @param agvtype
	 * @return
	 */
	public static String sendGetInURL(String orderNum, String charset, String agvtype) {
		// Returns the reply body, or null on IOException. Callers parse it with fastjson, which
		// yields null for null text, and they skip that order.
		String result = null;
		HttpURLConnection urlConnection = null;
		try {
			String orderurl = "";
			// An agvtype of "1" picks serviceURL; any other value, null included, picks
			// serviceURL2.
			if ("1".equals(agvtype)) {
				orderurl = getServiceURL();
			} else {
				// agvtype不为1
				orderurl = getServiceURL2();
			}
			orderurl = orderurl + orderNum;
			URL mURL = new URL(orderurl);
			urlConnection = (HttpURLConnection) mURL.openConnection();
			urlConnection.setConnectTimeout(5 * 1000);
			urlConnection.setRequestMethod("GET");
			urlConnection.connect();
			urlConnection.setReadTimeout(15 * 1000);
			BufferedReader in = new BufferedReader(
					new InputStreamReader(urlConnection.getInputStream(), charset));
			StringBuilder sb = new StringBuilder(1024);
			String line;
			while ((line = in.readLine()) != null) {
				sb.append(line);
			}
			in.close();
			urlConnection.disconnect();
			return sb.toString();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return result;
	}

	/**
	 * 向AGV调度系统发送post交互请求
	 *
	 * @param orderNum
	 * @param body
	 * @param charset
	 * @param agvtype
	 * @return
	 * @throws Exception
	 */
	public static String sendPostback(int orderNum, String body, String charset, String agvtype) throws Exception {
		// Posts body to base + orderNum + "/interact". It returns "200" for HTTP 200 and the reply
		// text for any other code it reaches. Unlike the GET helpers, exceptions go to the caller,
		// and the finally block still disconnects.
		HttpURLConnection urlConnection = null;
		String url = "";
		String responseMsg = "";
		if ("1".equals(agvtype)) {
			url = getServiceURL();
		} else {
			url = getServiceURL2();
		}
		url = url + orderNum + "/interact";
		// The URL is built before the try, so a malformed base throws before any connection exists
		// to close.
		URL mURL = new URL(url);
		urlConnection = (HttpURLConnection) mURL.openConnection();
		try {
		urlConnection.setConnectTimeout(15 * 1000);
		urlConnection.setRequestMethod("POST");
		
		urlConnection.setRequestProperty("Accept", "*/*");// 接受所有类型
		urlConnection.setRequestProperty("Host", "*******");
		urlConnection.setRequestProperty("Content-Type", " application/json");
		urlConnection.setRequestProperty("Accept-Charset", "utf-8");
		urlConnection.setRequestProperty("X-Auth-Token", "token");
		urlConnection.setRequestProperty("Connection", "keep-alive");

		// 是否输入参数
		urlConnection.setDoOutput(true);
		OutputStream outputStream = urlConnection.getOutputStream();
		// body must not be null. Its bytes are written in the caller's charset and flushed before
		// the reply is read.
		outputStream.write(body.getBytes(charset));
		outputStream.flush();

		urlConnection.setReadTimeout(15 * 1000);
		// getInputStream throws for statuses of 400 or above. In that case the code check below is
		// never reached and the exception propagates.
		BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), charset));
		StringBuilder sb = new StringBuilder(1024);
		String line;
		while ((line = in.readLine()) != null) {
			sb.append(line);
		}
		in.close();
		outputStream.close();
		urlConnection.disconnect();
		int code = urlConnection.getResponseCode();
		if (code != 200) {
			responseMsg = sb.toString();
		}else{
			responseMsg = "200";
		}
		return responseMsg;
		} finally {
			urlConnection.disconnect();
		}
	}
	/**
	 * 给AGV调度系统发送指令
	 *
	 * @param num
	 * @param body
	 * @param charset
	 * @param agvtype
	 * @return
	 * @throws Exception
	 */
	public static String sendPost(int num,String body, String charset ,String agvtype) throws Exception {
		// Same request shape as sendPostback, but posted to base + num with no suffix. It returns
		// "200" on HTTP 200, otherwise the body text, and exceptions propagate.
		String result = null;
		HttpURLConnection urlConnection = null;
		String url = "";
		if ("1".equals(agvtype)) {
			url = getServiceURL();
		} else {
			url = getServiceURL2();
		}
		url = url + num;
		URL mURL = new URL(url);
		urlConnection = (HttpURLConnection) mURL.openConnection();
		try {
		urlConnection.setConnectTimeout(15 * 1000);
		urlConnection.setRequestMethod("POST");
		
		urlConnection.setRequestProperty("Accept", "*/*");// 接受所有类型
		urlConnection.setRequestProperty("Host", "*******");
		urlConnection.setRequestProperty("Content-Type", " application/json");
		urlConnection.setRequestProperty("Accept-Charset", "utf-8");
		urlConnection.setRequestProperty("X-Auth-Token", "token");
		urlConnection.setRequestProperty("Connection", "keep-alive");

		// 是否输入参数
		urlConnection.setDoOutput(true);
		OutputStream outputStream = urlConnection.getOutputStream();
		outputStream.write(body.getBytes(charset));
		outputStream.flush();

		urlConnection.setReadTimeout(15 * 1000);
		BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), charset));
		StringBuilder sb = new StringBuilder(1024);
		String line;
		while ((line = in.readLine()) != null) {
			sb.append(line);
		}

		in.close();
		outputStream.close();
		urlConnection.disconnect();
		int code = urlConnection.getResponseCode();
		String responseMsg = "";
		if (code != 200) {
			System.out.println("code:"+code);
			responseMsg = sb.toString();
		}else{// 请求成功
			System.out.println("result:"+result);
			responseMsg = "200";
		}
		return responseMsg;
		} finally {
			urlConnection.disconnect();
		}
	}

	/**
	 * 启动接收线程
	 */
	public void start() {
		// The flag must be set before the thread starts, or RecvThread's loop would see false and
		// return at once.
		bConnected = true;

		tRecv = new Thread(new RecvThread());
		tRecv.start();
	}

	/**
	 * Clears the flag first and then interrupts, so a thread that is asleep wakes, hits
	 * InterruptedException and exits.
	 */
	public void end() {
		bConnected = false;

		if (tRecv != null) {
			tRecv.interrupt();
			tRecv = null;
		}
	}

	/**
	 * 指令执行状态 定时任务(agvtype为1)
	 */
	public void timetask() {
		// Each tick handles only orders whose Instruction has agvtype "1"; timetask1 takes the
		// rest from the same list.
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				List<Integer> agvList = analyzer.findAgvNo();
				// Drops numbers that are no longer listed, so the set stays bounded and a reused
				// order number can be notified again.
				putFinishedNotified.retainAll(agvList);
				if (agvList.size() > 0) {
					for (Integer orderNum : agvList) {
						// 根据外部流水号查询对应指令，可能系统中没有
						Instruction ins = analyzer.findInstructionByJobNo(orderNum);
						if (ins != null) {
							String response = "";
							String agvtype = ins.getAgvtype();
							if ("1".equals(agvtype)) {
								response = TaskQueryAgvUtil.sendGetInURL(orderNum.toString(), "UTF-8", agvtype);
								System.out.println("指令号:" + orderNum + " ,agvtype:" + agvtype + " ,response: " + response);
								JSONObject parseObject = JSON.parseObject(response);

								lw.debug("指令号:" + orderNum + "," + "agvtype:" + agvtype + " ,response: " + response);
								if (parseObject != null) {
									// The reply must carry "state", "destinations" and
									// "properties"; a missing one throws here or below.
									// java.util.Timer cancels itself for good once run throws.
									String state = parseObject.get("state").toString();
									String agvDev = "";
									if (!StringUtils.isEmpty(parseObject.getString("processingVehicle"))) {
										agvDev = parseObject.get("processingVehicle").toString();
									}
									// The vehicle name stays "" when processingVehicle is absent
									// or empty.
									if ("BEING_PROCESSED".equals(state) && ins != null) {
										ins.setStatus(Instruction.BUSY);
										ins.setAgvDevice(agvDev);
									}
									// A finished order is completed through JkManager. continue
									// skips the destination and property scans, and removing the
									// number keeps the set in step.
									if ("FINISHED".equals(state) && ins != null) {
										ins.setStatus(Instruction.FINISHED);
										// 标记完成
										jk.finishIntenal(ins, true, true);
										putFinishedNotified.remove(orderNum);
										continue;
									} else if (("WITHDRAWN".equals(state) || "FAILED".equals(state)) && ins != null) {
										ins.setStatus(Instruction.AGVERR);
										putFinishedNotified.remove(orderNum);
										continue;
									}
									// 取货和卸货完成根据WCS当前位置选择属性
									JSONArray parseArray = parseObject.getJSONArray("destinations");
									// This runs on every poll, so while the dump destination stays
									// FINISHED the status is set to PUT_FINISHED again each
									// second, but notified only once per order.
									parseArray.forEach(object -> {
										// Each destination is parsed again from its string form.
										// Only one with operation OP_DUMP and state FINISHED has
										// an effect.
										JSONObject parseObject1 = JSON.parseObject(object.toString());
										String operation = parseObject1.get("operation").toString();
										String state1 = parseObject1.get("state").toString();
										// 卸货完成推送消息
										if ("OP_DUMP".equals(operation) && "FINISHED".equals(state1)) {
											ins.setStatus(Instruction.PUT_FINISHED);
											List<Instruction> statusChanged = new ArrayList<Instruction>();// 状态改变的指令，包括取货取货中，取货完成
											statusChanged.add(ins);
											// 通知取货，卸货
											if (putFinishedNotified.add(orderNum)) {
												jk.notifyInstuctionsStatus(statusChanged);
											}
										}
									});

									// 根据属性值进行取货完成，相应趋势
									JSONArray parseArray2 = parseObject.getJSONArray("properties");

									// Only entries whose value equals the string "True" match. A
									// JSON boolean true is not equal to that string and is
									// skipped.
									for (int i = 0; i < parseArray2.size(); i++) {
										JSONObject jsonObject = parseArray2.getJSONObject(i);
										Object value = jsonObject.get("value");
										if ("True".equals(value)) {

											String Key = jsonObject.get("key").toString();
											String[] split = Key.split("-");
											// The key needs at least three dash-separated parts,
											// and "go-plane-take" gives direact "go", requestTake
											// "plane" and finishTake "take". A shorter key, such as
											// the EntryPermitted reply the WCS posts, is skipped.
											if (split.length < 3) continue;
											String direact = split[0]; // 趋势如go-plane-take 那么就是finish（趋势:take）-take（趋势：
																		// 固定的take）
											String requestTake = split[1];
											String finishTake = split[2];
											// There is no dedup here, so mes is called again on
											// every poll for as long as the property stays "True".
											AgvClientMagic.mes(orderNum.toString(), direact, requestTake, finishTake);

										}
									}

								}
							}
						} else {
							// An order with no matching Instruction is only logged, once per tick
							// while it stays listed.
							lw.debug("指令号:" + orderNum + "未找到对应任务");
						}
					}
				}
			}
		};
		// new Timer() starts a non-daemon thread that keeps the JVM alive. At a fixed rate, a run
		// that outlasts 1 s, for example with several orders each waiting up to 5 + 15 s, is
		// followed by catch-up runs back to back.
		Timer timer = new Timer();
		long delay = 1000;
		long intevalPeriod = 1 * 1000;
		// schedules the task to be run in an interval
		timer.scheduleAtFixedRate(task, delay, intevalPeriod);
	}

	/**
	 * Keeps a thread alive, waking each second to check bConnected, and returns once it is false
	 * or the thread is interrupted.
	 */
	private class RecvThread implements Runnable {
		@Override
		public void run() {
			try {
				while (bConnected) {
					Thread.sleep(1000); // 睡眠
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 指令执行状态 定时任务(agvtype不为1)
	 */
	public void timetask1() {
		// Mirror of timetask for every agvtype that is not "1", null included. It shares
		// putFinishedNotified, and its retainAll runs over the same full order list.
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				List<Integer> agvList = analyzer.findAgvNo();
				putFinishedNotified.retainAll(agvList);
				if (agvList.size() > 0) {
					for (Integer orderNum : agvList) {
						// 根据外部流水号查询对应指令，可能系统中没有
						Instruction ins = analyzer.findInstructionByJobNo(orderNum);
						if (ins != null) {
							String response = "";
							String agvtype = ins.getAgvtype();
							// Orders with agvtype "1" are skipped here, so each order is polled by
							// exactly one of the two timers.
							if (!"1".equals(agvtype)) {
								response = TaskQueryAgvUtil.sendGetInURL(orderNum.toString(), "UTF-8", agvtype);
								System.out.println("指令号:" + orderNum + " ,agvtype:" + agvtype + " ,response: " + response);
								JSONObject parseObject = JSON.parseObject(response);

								lw.debug("指令号:" + orderNum + "," + "agvtype:" + agvtype + " ,response: " + response);
								if (parseObject != null) {
									String state = parseObject.get("state").toString();
									String agvDev = "";
									if (!StringUtils.isEmpty(parseObject.getString("processingVehicle"))) {
										agvDev = parseObject.get("processingVehicle").toString();
									}
									if ("BEING_PROCESSED".equals(state) && ins != null) {
										ins.setStatus(Instruction.BUSY);
										ins.setAgvDevice(agvDev);
									}
									if ("FINISHED".equals(state) && ins != null) {
										ins.setStatus(Instruction.FINISHED);
										// 标记完成
										jk.finishIntenal(ins, true, true);
										putFinishedNotified.remove(orderNum);
										continue;
									} else if (("WITHDRAWN".equals(state) || "FAILED".equals(state)) && ins != null) {
										ins.setStatus(Instruction.AGVERR);
										putFinishedNotified.remove(orderNum);
										continue;
									}
									// 取货和卸货完成根据WCS当前位置选择属性
									JSONArray parseArray = parseObject.getJSONArray("destinations");
									parseArray.forEach(object -> {
										JSONObject parseObject1 = JSON.parseObject(object.toString());
										String operation = parseObject1.get("operation").toString();
										String state1 = parseObject1.get("state").toString();
										// 卸货完成推送消息
										if ("OP_DUMP".equals(operation) && "FINISHED".equals(state1)) {
											ins.setStatus(Instruction.PUT_FINISHED);
											List<Instruction> statusChanged = new ArrayList<Instruction>();// 状态改变的指令，包括取货取货中，取货完成
											statusChanged.add(ins);
											// 通知取货，卸货
											if (putFinishedNotified.add(orderNum)) {
												jk.notifyInstuctionsStatus(statusChanged);
											}
										}
									});

									// 根据属性值进行取货完成，相应趋势
									JSONArray parseArray2 = parseObject.getJSONArray("properties");

									for (int i = 0; i < parseArray2.size(); i++) {
										JSONObject jsonObject = parseArray2.getJSONObject(i);
										Object value = jsonObject.get("value");
										if ("True".equals(value)) {

											String Key = jsonObject.get("key").toString();
											String[] split = Key.split("-");
											// Keys with fewer than three dash-separated parts are
											// skipped, as in timetask.
											if (split.length < 3) continue;
											String direact = split[0]; // 趋势如go-plane-take 那么就是finish（趋势:take）-take（趋势：
																		// 固定的take）
											String requestTake = split[1];
											String finishTake = split[2];
											AgvClientMagic.mes(orderNum.toString(), direact, requestTake, finishTake);

										}
									}

								}
							}
						} else {
							lw.debug("指令号:" + orderNum + "未找到对应任务");
						}
					}
				}
			}
		};
		Timer timer = new Timer();
		long delay = 1000;
		long intevalPeriod = 1 * 1000;
		// schedules the task to be run in an interval
		timer.scheduleAtFixedRate(task, delay, intevalPeriod);
	}

	/**
	 * 查询车辆实时位置和状态
	 */
	private class RecvThread1 implements Runnable {
		@Override
		public void run() {
			try {
				while (bConnected) {
					Thread.sleep(5000); // 睡眠
					// agvtype "1" makes the request go to serviceURL + "/vehicles".
					String response = TaskQueryAgvUtil.sendGetInURL("/vehicles", "UTF-8", "1");
					// A null response makes parseArray return null. The size call then throws, and
					// the catch below ends the loop.
					JSONArray parseArray = JSON.parseArray(response);
					lw.debug("自动刷新agv状态：" + response);
					for (int i = 0; i < parseArray.size(); i++) {
						JSONObject jsonObject = parseArray.getJSONObject(i);
						String vehicleName = jsonObject.getString("name");
						String energyLevel = jsonObject.getString("energyLevel");
						String transportOrder = jsonObject.getString("transportOrder");
						String status = jsonObject.getString("state");
						JSONObject jsonObjectProperties = jsonObject.getJSONObject("properties");
						Object agvInfo = jsonObjectProperties.get("");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 向AGV调度系统发送撤销订单请求
	 *
	 * @param orderNum
	 */
	public static int sendPostDel(String orderNum, String charset ,String agvtype) throws Exception {
		// Posts to base + orderNum + "/withdrawal" with the order number itself as the body. It
		// returns the HTTP status code and prints it when it is not 200.
		HttpURLConnection urlConnection = null;
		String url = "";
		if ("1".equals(agvtype)) {
			url = getServiceURL();
		} else {
			url = getServiceURL2();
		}
		url = url + orderNum + "/withdrawal";

		URL mURL = new URL(url);
		urlConnection = (HttpURLConnection) mURL.openConnection();
		try {
		urlConnection.setConnectTimeout(15 * 1000);
		urlConnection.setRequestMethod("POST");
		
		urlConnection.setRequestProperty("Accept", "*/*");// 接受所有类型
		urlConnection.setRequestProperty("Host", "*******");
		urlConnection.setRequestProperty("Content-Type", " application/json");
		urlConnection.setRequestProperty("Accept-Charset", "utf-8");
		urlConnection.setRequestProperty("X-Auth-Token", "token");
		urlConnection.setRequestProperty("Connection", "keep-alive");

		// 是否输入参数
		urlConnection.setDoOutput(true);
		OutputStream outputStream = urlConnection.getOutputStream();
		outputStream.write(orderNum.getBytes(charset));
		outputStream.flush();

		urlConnection.setReadTimeout(15 * 1000);
		BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), charset));
		StringBuilder sb = new StringBuilder(1024);
		String line;
		while ((line = in.readLine()) != null) {
			sb.append(line);
		}
		in.close();
		outputStream.close();
		urlConnection.disconnect();
		int code = urlConnection.getResponseCode();
		if (code != 200) {
			System.out.println("code:" + code);
		}
		return code;
		} finally {
			urlConnection.disconnect();
		}
	}


	/**
	 * 查询车辆状态和位置并且给MES
	 */
	public void timestatus() {
		// Fetches the vehicle list from deviceserviceURL. For each vehicle it builds an object
		// with name, energy level, order and position, plus state and errorInfos when the device
		// is an AgvCarByMagic. The whole array is sent to MES once per tick.
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				String response = "";
				String orderNum = "";
				response = sendGet(getDeviceServiceURL(), orderNum, "UTF-8");
				JSONArray jsonArray = JSON.parseArray(response);
				JSONArray jsonArray_new = new JSONArray();
				lw.debug(getDeviceServiceURL() + "查询车辆状态：" + response);
				if (jsonArray != null) {
				for (int i = 0; i < jsonArray.size(); i++) {
					JSONObject object_new = new JSONObject();// 新对象
					String response_dayu = "";
					JSONObject object = (JSONObject) jsonArray.get(i);
					// name, state and energyLevel must be present, or toString throws.
					// transportOrder and the position fields use getString and may be null.
					String vehicleName = object.get("name").toString();
					String status = object.get("state").toString();
					String energyLevel = object.get("energyLevel").toString();
					String transportOrder = object.getString("transportOrder");
					DeviceFacade deviceFacadeGoods = jk.findDeviceByName_hl(vehicleName);
					object_new.put("name", vehicleName);
					object_new.put("energyLevel", energyLevel);
					object_new.put("transportOrder", transportOrder);
					String positionAngle = object.getString("positionAngle");
					String positionX = object.getString("positionX");
					String positionY = object.getString("positionY");
					object_new.put("positionAngle", positionAngle);
					object_new.put("positionX", positionX);
					object_new.put("positionY", positionY);
					// CHARGING, IDLE and EXECUTING give an empty errorInfos. ERROR or UNKNOWN
					// gives "错误或未知", and any other state string gives "通信超时或断开连接". Vehicles that
					// are not AgvCarByMagic carry neither key.
					if (deviceFacadeGoods instanceof AgvCarByMagic) {
						if (StringUtils.equals(status, "CHARGING")) {
							response_dayu = "";
						} else if (StringUtils.equals(status, "IDLE") || StringUtils.equals(status, "EXECUTING")) {
							response_dayu = "";
						} else if (StringUtils.equals(status, "ERROR") || StringUtils.equals(status, "UNKNOWN")) {
							response_dayu = "错误或未知";
						} else {
							response_dayu = "通信超时或断开连接";
						}
						object_new.put("state", status);
						object_new.put("errorInfos", response_dayu);
					}
					jsonArray_new.add(object_new);
				}
				// Sent only when the reply parsed as an array. An empty vehicle list still sends
				// "[]".
				HttpClientUtil.callMesService(13, new Object[] { jsonArray_new.toString() });
				}
			}
		};
		Timer timer = new Timer();
		long delay = 1000;
		long intevalPeriod = 1 * 1000;
		// schedules the task to be run in an interval
		timer.scheduleAtFixedRate(task, delay, intevalPeriod);
	}
	/**
	 * 查询车辆状态并且给MES
	 */
	public void timestatus1() {
		// Same as timestatus, but it reads deviceserviceURL2 and leaves out the position fields.
		// This is the status timer the constructor starts.
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				String response = "";
				String orderNum = "";
				response = sendGet(getDeviceServiceURL2(), orderNum, "UTF-8");
				JSONArray jsonArray = JSON.parseArray(response);
				JSONArray jsonArray_new = new JSONArray();
				lw.debug(getDeviceServiceURL2() + "查询车辆状态：" + response);
				if (jsonArray != null) {
				for (int i = 0; i < jsonArray.size(); i++) {
					JSONObject object_new = new JSONObject();// 新对象
					String response_dayu = "";
					JSONObject object = (JSONObject) jsonArray.get(i);
					String vehicleName = object.get("name").toString();
					String status = object.get("state").toString();
					String energyLevel = object.get("energyLevel").toString();
					String transportOrder = object.getString("transportOrder");
					DeviceFacade deviceFacadeGoods = jk.findDeviceByName_hl(vehicleName);
					object_new.put("name", vehicleName);
					object_new.put("energyLevel", energyLevel);
					object_new.put("transportOrder", transportOrder);
					if (deviceFacadeGoods instanceof AgvCarByMagic) {
						if (StringUtils.equals(status, "CHARGING")) {
							response_dayu = "";
						} else if (StringUtils.equals(status, "IDLE") || StringUtils.equals(status, "EXECUTING")) {
							response_dayu = "";
						} else if (StringUtils.equals(status, "ERROR") || StringUtils.equals(status, "UNKNOWN")) {
							response_dayu = "错误或未知";
						} else {
							response_dayu = "通信超时或断开连接";
						}
						object_new.put("state", status);
						object_new.put("errorInfos", response_dayu);
					}
					jsonArray_new.add(object_new);
				}
				HttpClientUtil.callMesService(13, new Object[] { jsonArray_new.toString() });
				}
			}
		};
		Timer timer = new Timer();
		long delay = 1000;
		long intevalPeriod = 1 * 1000;
		// schedules the task to be run in an interval
		timer.scheduleAtFixedRate(task, delay, intevalPeriod);
	}

	/**
	 * Runs the vehicle-to-MES mapping on an embedded sample reply. Unlike the timers, it has no
	 * device-type check, so every vehicle gets state and errorInfos, and the result is then sent
	 * to MES service 13.
	 */
	public static void main(String[] args) {
		String value= "[\r\n    {\r\n        \"name\": \"v-254\",\r\n        \"properties\": {\r\n            \"positionY\": \"-2414\",\r\n            \"tcs:assignedParkingPosition\": \"57\",\r\n            \"tcs:assignedRechargeLocation\": \"charge-254\",\r\n            \"tcs:preferredAdapterClass\": \"org.opentcs.magicvehicle.MagicCommAdapterFactory\",\r\n            \"IP\": \"192.168.1.94\",\r\n            \"Port\": \"5001\",\r\n            \"positionAngle\": \"-0.02599999999999625\",\r\n            \"ID\": \"254\",\r\n            \"positionX\": \"19415\"\r\n        },\r\n        \"length\": 1000,\r\n        \"energyLevelGood\": 70,\r\n        \"energyLevelCritical\": 30,\r\n        \"energyLevel\": 75,\r\n        \"integrationLevel\": \"TO_BE_UTILIZED\",\r\n        \"procState\": \"IDLE\",\r\n        \"transportOrder\": null,\r\n        \"currentPosition\": \"57\",\r\n        \"state\": \"IDLE\"\r\n    }\r\n]";
		JSONArray jsonArray = JSON.parseArray(value);
		JSONArray jsonArray_new = new JSONArray();
		if (value != null) {
			System.out.println(jsonArray);
			for (int i = 0; i < jsonArray.size(); i++) {
				JSONObject object_new = new JSONObject();// 新对象
				String response_dayu = "";
				JSONObject object = (JSONObject) jsonArray.get(i);
				String vehicleName = object.get("name").toString();
				String status = object.get("state").toString();
				String energyLevel = object.get("energyLevel").toString();
				
				object_new.put("name", vehicleName);
				object_new.put("energyLevel", energyLevel);
				// get passes a JSON null straight through, so the sample's null transportOrder is
				// stored as null.
				object_new.put("transportOrder", object.get("transportOrder"));

					// With the sample's state "IDLE", errorInfos comes out empty.
					if (StringUtils.equals(status, "CHARGING")) {
						response_dayu = "";
					} else if (StringUtils.equals(status, "IDLE") || StringUtils.equals(status, "EXECUTING")) {
						response_dayu = "";
					} else if (StringUtils.equals(status, "ERROR") || StringUtils.equals(status, "UNKNOWN")) {
						response_dayu = "错误或未知";
					} else {
						response_dayu = "通信超时或断开连接";
					}
					object_new.put("state", status);
					object_new.put("errorInfos", response_dayu);

				jsonArray_new.add(object_new);
			}
			System.out.println(jsonArray_new);
			HttpClientUtil.callMesService(13, new Object[] { jsonArray_new.toString() });
		}
	}

}
