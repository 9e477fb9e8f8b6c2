/*
 * Adds nothing to GrabRequest, so it carries exactly the grab fields.
 */
package com.ralvolor.wcs.sdk.protocol.robot;

public class MaterialOfflineRequest extends GrabRequest {
}
