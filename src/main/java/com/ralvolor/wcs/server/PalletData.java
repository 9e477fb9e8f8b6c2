/*
 * Carries a pallet code and a cells string alongside the success flag and message inherited from
 * Result; the two-string constructor leaves the Result part at its defaults, while the
 * flag-and-message constructor leaves both strings null.
 */
package com.ralvolor.wcs.server;

public class PalletData extends Result {
    private String palletCode; // 托盘号
    /**
     * Kept and returned as one unparsed string.
     */
    private String cells;

    public PalletData() {
    }

    public PalletData(boolean isSuccess, String message) {
        super(isSuccess, message);
    }

    public PalletData(String palletCode, String cells) {
        this.palletCode = palletCode;
        this.cells = cells;
    }

    public String getPalletCode() {
        return palletCode;
    }

    public void setPalletCode(String palletCode) {
        this.palletCode = palletCode;
    }

    public String getCells() {
        return cells;
    }

    public void setCells(String cells) {
        this.cells = cells;
    }
}
