package com.ralvolor.wcs.platform_sdk.v3.wcs_call;

import com.foeris.y.common.exception.ConnectionException;

/**
 * 各个请求方法差异
 *
 */
@FunctionalInterface
public interface WcsDealResult {
    /**
     * 处理方式
     *
     * @return json返回字符串
     */
    String deal() throws ConnectionException;
}
