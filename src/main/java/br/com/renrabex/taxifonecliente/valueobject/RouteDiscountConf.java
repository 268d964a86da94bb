/*
 * Discount settings for a route: its label, whether it applies by default, a message and whether
 * its value is shown. Each setter returns this, so one chain such as new
 * RouteDiscountConf().setLabel(x).setShowValue(true) builds a filled instance. The two booleans
 * stay false until they are set.
 */
package br.com.renrabex.taxifonecliente.valueobject;

import java.io.Serializable;

public class RouteDiscountConf implements Serializable {

    private String label;
    private boolean applyByDefault;
    private String message;
    private boolean showValue;

    public String getLabel() {
        return label;
    }

    public RouteDiscountConf setLabel(String label) {
        this.label = label;
        return this;
    }

    public boolean isApplyByDefault() {
        return applyByDefault;
    }

    public RouteDiscountConf setApplyByDefault(boolean applyByDefault) {
        this.applyByDefault = applyByDefault;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public RouteDiscountConf setMessage(String message) {
        this.message = message;
        return this;
    }

    public boolean isShowValue() {
        return showValue;
    }

    public RouteDiscountConf setShowValue(boolean showValue) {
        this.showValue = showValue;
        return this;
    }
}
