/*
 * A process-wide, mutable timeout setting that defaults to 300000; any code reading the field sees
 * changes at once.
 */
package com.ralvolor.wcs.sdk.utils;

public class HttpClientConfig {

    public static int timeout = 300000;
}
