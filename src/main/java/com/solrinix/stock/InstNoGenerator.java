package com.solrinix.stock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

/**
* 指令号生成器， 用于生成一个循环使用的不重复的负数号码，每次取所得的号码都比容差范围内的最后一次使用过的号码还要小（绝对值大）。
* 
*/
public final class InstNoGenerator {
	/**
	 * 小于这个数之前，使用一个负数减一来生成指令号。用完后重置为-1。
	 */
	private final int min;
	/**
	 * 当前负数指令号。
	 */
	private int negNo = -1;
	/**
	 * 保存当前的指令号到这个文件， 目的是程序重启后不重复使用号码。
	 */
	private final File noFile;

	/**
	* 指令号生成器。
	*/
	public InstNoGenerator() {
		this(Integer.MIN_VALUE, true);
	}

	/**
	* 实例化一个自增指令号生成器，指令号为从-1至传入的负数容差的负数循环。<br/>
	* 
	* @param min
	*            要生成的负数指令号值不可低于这个值。
	* @param renewFirstForEveryday
	*            是否每天要从-1开始生成指令号。
	*/
	public InstNoGenerator(int min, boolean renewFirstForEveryday) {
		this(new File("WMCS_instNo.ser"), min, renewFirstForEveryday);
	}

	/**
	* 实例化一个自增指令号生成器，指令号为从-1至传入的负数容差的负数循环。<br/>
	* 
	* @param noFile
	*            指令号持久化文件，启动时通过读取其中最后一次指令号和当前日期来决定本次从哪个指令号开始生成。<br/>
	*            new Date(long)以转换其前8字节为java.util.Date；<br/>
	*            前八个字节之后的最后4字节为指令号字节，<br/>
	*            int以转换其后四字节为负数。
	* @param min
	*            要生成的负数指令号值不可低于这个值。
	* @param renewFirstForEveryday
	*            是否每天要从-1开始生成指令号。
	*/
	public InstNoGenerator(File noFile, int min, boolean renewFirstForEveryday) {
		this.min = min;
		this.noFile = noFile;
		if (noFile.exists()) {
			FileInputStream f = null;
			try {
				try {
					f = new FileInputStream(noFile);
					byte[] b = new byte[Math.min(12, f.available())];
					f.read(b);
					Calendar lastDay = null;
					Calendar newDay = null;
					if (renewFirstForEveryday) {
						newDay = Calendar.getInstance();
						lastDay = (Calendar) newDay.clone();
						// getLong always reads bytes 0 to 7 whatever start is passed. A file under
						// 8 bytes gives 0 for each half.
						lastDay.setTime(new Date(getLong(b, 0)));
					}
					// The year and day of year are compared, so only a file written today keeps
					// its number.
					if (!renewFirstForEveryday
							|| (newDay.get(Calendar.YEAR) == lastDay.get(Calendar.YEAR)
									&& newDay.get(Calendar.DAY_OF_YEAR) == lastDay
											.get(Calendar.DAY_OF_YEAR))) {
						// The number is read from bytes 8 to 11. A short file gives 0, which
						// becomes -1. A positive stored value is negated, so 5 becomes -5.
						this.negNo = getInt(b, 8); // 跳过八个字节的日期
						if (this.negNo >= 0) {
							// 排除0和个别读取失败情况（此时readNo为0）
							if (this.negNo == 0)
								this.negNo = -1;
							else // 相反数生成负数
								this.negNo = -this.negNo;
						}
					}
				} catch (Exception ex) {
				}
			} finally {
				if (f != null) {
					try {
						f.close();
					} catch (IOException ex) {
					}
				}
			}
		}
	}

	/**
	* 生成下一个负数指令号。<br/>
	* 
	* @return 下一个负数指令号。
	*/
	public int nextNeg() {
		int r;
		synchronized (this) {
			// Hands out the current value and counts down. For example, with negNo -3 the caller
			// gets -3 and the next call gets -4.
			r = negNo--;
			// Once the value would fall below min, numbering restarts at -1 and the following call
			// gets -2.
			if (r < min) {
				negNo = -1; // 低于容差后重新从-1开始
				r = negNo;
				--negNo;
			}
			// Runs inside the lock, so concurrent calls write the file in order.
			storeNoIntoFile();
		}
		return r;
	}

	/**
	* 设置下一个要使用的指令号码。<br/>
	* 
	* @param no
	*            要设置的指令号码。
	*/
	public void setNextNo(int no) {
		synchronized (this) {
			// Positive input is negated, so setNextNo(7) makes the next nextNeg return -7. The
			// file is not updated here.
			negNo = no > 0 ? -no : no;
		}
	}

	/**
	* 从长整数的一段字节数组还原一个长整形数。<br/>
	* 
	* @param longBytes
	*            长整形数的字节。
	* @param start
	*            第一个字节的索引！
	* @return 长整形数。
	*/
	long getLong(byte[] longBytes, int start) {
		// The start argument is ignored; the high half always comes from bytes 0 to 3 and the low
		// half from bytes 4 to 7.
		return ((long) getInt(longBytes, 0) << 32)
				+ (getInt(longBytes, 4) & 0xFFFFFFFFL);
	}

	/**
	* 从字节数组还原一个整形数。<br/>
	* 
	* @param intBytes
	*            整形数的字节。
	* @param start
	*            第一个字节的索引！
	* @return 整形数。
	*/
	int getInt(byte[] intBytes, int start) {
		// Returns 0 when fewer than 4 bytes remain, which callers treat as "no stored number".
		if (intBytes.length - start < 4)
			return 0;
		return ((intBytes[start] & 0xFF) << 24)
				+ ((intBytes[start+1] & 0xFF) << 16)
				+ ((intBytes[start+2] & 0xFF) << 8) + (intBytes[start+3] & 0xFF);
	}

	/**
	* 长整形换字节。<br/>
	* 
	* @param value
	*            要换的长整形。
	* @return 长整型的字节数组！
	*/
	byte[] getBytes(long value) {
		byte[] b = new byte[8];
		b[0] = (byte) (value >>> 56);
		b[1] = (byte) (value >>> 48);
		b[2] = (byte) (value >>> 40);
		b[3] = (byte) (value >>> 32);
		b[4] = (byte) (value >>> 24);
		b[5] = (byte) (value >>> 16);
		b[6] = (byte) (value >>> 8);
		b[7] = (byte) value;
		return b;
	}

	/**
	* 整形换字节。<br/>
	* 
	* @param value
	*            整型数值。
	* @return 整形数字节数组。
	*/
	byte[] getBytes(int value) {
		byte[] b = new byte[4];
		b[0] = (byte) (value >>> 24);
		b[1] = (byte) (value >>> 16);
		b[2] = (byte) (value >>> 8);
		b[3] = (byte) value;
		return b;
	}

	/**
	* 当前使用的指令号写入文件，以在重启程序后不重新使用之前已经使用过的号码。
	*/
	public void storeNoIntoFile() {
		FileOutputStream saveNoStream = null;
		try {
			if (!noFile.exists())
				noFile.createNewFile();
			saveNoStream = new FileOutputStream(noFile);
			// Writes 12 bytes: 8 for the big-endian current time, then 4 for negNo - 1. For
			// example, with negNo -4 the file stores -5, and a restart resumes from -5.
			saveNoStream.write(getBytes(System.currentTimeMillis()));
			saveNoStream.write(getBytes(negNo - 1));
		} catch (IOException ex) {
		} finally {
			if (saveNoStream != null) {
				try {
					saveNoStream.close();
				} catch (IOException ex) {
				}
			}
		}
	}
}
