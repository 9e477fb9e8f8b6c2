/*
 * Reply reporting total, used and empty storage location counts. The three counts are stored
 * separately, and nothing here checks that used plus empty equals total. Each count is an Integer
 * that is null when absent.
 */
package com.ralvolor.wcs.sdk.protocol;

public class QueryStockMsgResponse extends BaseResponse {
	private static final long serialVersionUID = 1L;
	/**
	 * 总库位数
	 */
	private Integer totalLocationNum;
	/**
	 * 使用库位数
	 */
	private Integer usedLocationNum;
	/**
	 * 空闲库位数
	 */
	private Integer emptyLocationNum;

	public Integer getTotalLocationNum() {
		return totalLocationNum;
	}

	public void setTotalLocationNum(Integer totalLocationNum) {
		this.totalLocationNum = totalLocationNum;
	}

	public Integer getUsedLocationNum() {
		return usedLocationNum;
	}

	public void setUsedLocationNum(Integer usedLocationNum) {
		this.usedLocationNum = usedLocationNum;
	}

	public Integer getEmptyLocationNum() {
		return emptyLocationNum;
	}

	public void setEmptyLocationNum(Integer emptyLocationNum) {
		this.emptyLocationNum = emptyLocationNum;
	}
}
