/*
 * Response extending BaseResponse with a primitive boolean forceFinish, which reads false when
 * never set.
 */
package com.ralvolor.wcs.sdk.protocol;

public class PalletAssembleCheckResponse extends BaseResponse {
    private boolean forceFinish;

    public boolean getForceFinish() {
        return forceFinish;
    }

    public void setForceFinish(boolean forceFinish) {
        this.forceFinish = forceFinish;
    }
}
