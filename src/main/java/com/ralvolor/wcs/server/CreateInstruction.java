/*
 * Handles a work-order request from the upper system. It reads the first object of a JSON array
 * and builds an "入库" Instruction with zero weight, carrier no and producer endPosition. It passes
 * the Instruction to CreateInstUtil and replies with [{"no":no,"status":"0"}].
 */
package com.ralvolor.wcs.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solrinix.stock.Instruction;

public class CreateInstruction {
	
	/**
	 *@Description 接收上位系统发起的创建工单
	 */
	public String insertInstruction(String req) throws IllegalAccessException {
		System.out.println("req:"+req);
		JSONArray recJo = JSONArray.parseArray(req);
		JSONObject jsonOb = (JSONObject) recJo.get(0);
		String startPosition = jsonOb.getString("startPosition");
		String endPosition = jsonOb.getString("endPosition");
		String type = jsonOb.getString("type");
		String no = jsonOb.getString("no");
		System.out.println("no:"+no);

		String putDevice = "";
		
		// putDevice is set only for CSC1 or CSC2; any other end position leaves it empty.
		if("CSC1".equals(endPosition)|| "CSC2".equals(endPosition)) {
			putDevice = "ZZW101";
		}
		
		Instruction it = new Instruction();
		it.setWeight(0D);
		it.setStartAddr(startPosition);
		// Type "1" sends the pallet by way of ZZW102 to endPosition, for example CSC1 becomes put
		// device ZZW101. Any other type puts the pallet directly at endPosition.
		if("1".equals(type)) {
			it.setPutDevice(putDevice);
			it.setZzInAddr("ZZW102");
			it.setZzOutAddr(endPosition);
		}else {
			it.setPutDevice(endPosition);
		}
		it.setProducer(endPosition);
		it.setType("入库");
		it.setCarrier(no);
		
		CreateInstUtil.createInst(it);
		
		JSONArray ja = new JSONArray();
		JSONObject jaopt = new JSONObject();
		jaopt.put("no", no);
		jaopt.put("status", "0");
		ja.add(jaopt);
		return ja.toString();
	}
}
