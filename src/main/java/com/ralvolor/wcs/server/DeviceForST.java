package com.ralvolor.wcs.server;

/**
 * AgvCar2倒料位处理中局部变量ling的类型；该变量只声明为null，未用到任何成员
 */
class DeviceForST {
}
