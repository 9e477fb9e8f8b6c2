package com.foeris.y.common.json;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * JSON 转换：字段名按 bean 的声明原样（task_code 仍为 task_code），日期为 yyyy-MM-dd HH:mm:ss
 */
public class JsonUtl {
	public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * 对象转 JSON（发送用，空字段不输出）
	 */
	public static String parse(Object o) {
		return JSON.toJSONStringWithDateFormat(o, DATE_FORMAT);
	}

	/**
	 * 对象转 JSON（日志用，空字段也输出，便于查看请求全貌）
	 */
	public static String parseLog(Object o) {
		return JSON.toJSONStringWithDateFormat(o, DATE_FORMAT, SerializerFeature.WriteMapNullValue);
	}

	/**
	 * JSON 转对象；格式不对时抛出运行时异常
	 */
	public static <T> T format(String json, Class<T> clazz) {
		return JSON.parseObject(json, clazz);
	}
}
