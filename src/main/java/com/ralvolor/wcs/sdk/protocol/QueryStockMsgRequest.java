/*
 * Request with no fields beyond BaseRequest.
 */
package com.ralvolor.wcs.sdk.protocol;

public class QueryStockMsgRequest extends BaseRequest {
}
