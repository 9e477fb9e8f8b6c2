package com.ralvolor.wcs.sdk.protocol;

/**
 * 货位校验结果
 */
public class LocationCheckRespose {
}
