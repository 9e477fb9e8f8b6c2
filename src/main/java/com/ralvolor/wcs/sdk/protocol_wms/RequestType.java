/*
 * Two request sources, manual and auto, each with a label and an order number. Manual has order 2
 * and auto has 1, so getOrder does not match ordinal(), which is 0 for manual and 1 for auto.
 */
package com.ralvolor.wcs.sdk.protocol_wms;

import com.foeris.y.common.type.OptionType;

public enum RequestType implements OptionType {

    manual("人工", 2),
    auto("自动", 1),

    ;

    private String description;
    /**
     * A ranking value set per constant, independent of declaration position.
     */
    private int order;

    private RequestType(String name, int order) {
        this.description = name;
        this.order = order;
    }

    public String description() {
        return this.description;
    }

    public int getOrder() {
        return order;
    }

}
