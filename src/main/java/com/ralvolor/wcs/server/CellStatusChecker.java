package com.ralvolor.wcs.server;

import com.solrinix.stock.StockCell;

/**
 * 实现该接口，当系统校验到库位的实际状态与系统状态不一致时，该接口的实现对象负责根据情况可以自动纠正错误的状态，<br>
 * 如果本当前情况未知，也可以发出警告，提醒使用者自行处理。
 */
public interface CellStatusChecker {
	/**
	 * 判断库位状态是否是空，如果与当前库位状态不一致，则进行修改为与判断结果一致<br>
	 * <strong><em>注意：该方法不会直接影响数据库</em></strong>，而只会影响当前库位对象状态的更改，
	 * 如果用户有其他操作，需要自行更新数据库中的库位状态。
	 * 
	 * @param cell
	 *            要检测状态的库位
	 * @return 是空库位，返回true；不是空库位，返回false；
	 */
	boolean 检测是否空库位(StockCell cell);
}
