/*
 * Response extending BaseResponse with a PalletChannelPolicy value and a list of BatteryInfo
 * entries.
 */
package com.ralvolor.wcs.sdk.protocol;

import com.ralvolor.wcs.sdk.protocol.bean.BatteryInfo;
import com.ralvolor.wcs.sdk.protocol.constant.PalletChannelPolicy;

import java.util.ArrayList;
import java.util.List;

public class PalletInfoQueryResponse extends BaseResponse{
	/**
	 * The defaults are PalletChannelPolicy.N and an empty list. Neither getter returns null unless
	 * a setter is passed null.
	 */
	private PalletChannelPolicy channel_policy = PalletChannelPolicy.N;
	private List<BatteryInfo> batteryInfos = new ArrayList<>();
	public PalletChannelPolicy getChannel_policy() {
		return channel_policy;
	}
	public void setChannel_policy(PalletChannelPolicy channel_policy) {
		this.channel_policy = channel_policy;
	}
	public List<BatteryInfo> getBatteryInfos() {
		return batteryInfos;
	}
	public void setBatteryInfos(List<BatteryInfo> batteryInfos) {
		this.batteryInfos = batteryInfos;
	}
}
