/*
 * Holds the mutable, process-wide base URL that WcsOpcHttpClient puts before each OPC endpoint
 * path.
 */
package com.ralvolor.wcs.sdk.protocol_opc;

public class WcsOpcHttpConfig {

    public static String base_url = "http://localhost:8080/app";

}
