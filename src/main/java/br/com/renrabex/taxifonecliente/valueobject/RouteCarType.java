/*
 * Holds one car category offered for a route: its display label, type code, image, a show_panel1
 * string, its price data, its list of options and a coupon. Most setters return this so calls can
 * be chained, but setImageUrl and setCoupon return nothing and end a chain. The class is
 * Serializable, so every object stored in its fields must be serializable too for serialization to
 * succeed.
 */
package br.com.renrabex.taxifonecliente.valueobject;

import java.io.Serializable;
import java.util.ArrayList;

public class RouteCarType implements Serializable {

    private String label = "";
    private String imageUrl;
    private String type = "";
    private String show_panel1;

    private RoutePrice price;
    private ArrayList<RouteOption> options;

    private RouteCoupon coupon;

    /**
     * Falls back to the type code only when label is null. Label starts as an empty string, so an
     * empty label is returned as it is and is not replaced by the type.
     */
    public String getLabel() {
        return label == null ? type : label;
    }

    public String getType() {
        return type;
    }

    public String getShow_panel1() {
        return show_panel1;
    }

    public RouteCarType setType(String type) {
        this.type = type;
        return this;
    }

    public RouteCarType setLabel(String label) {
        this.label = label;
        return this;
    }

    public RouteCarType setShow_panel1(String show_panel1) {
        this.show_panel1 = show_panel1;
        return this;
    }

    public RoutePrice getPrice() {
        return price;
    }

    public RouteCarType setPrice(RoutePrice price) {
        this.price = price;
        return this;
    }

    public ArrayList<RouteOption> getOptions() {
        return options;
    }

    public RouteCarType setOptions(ArrayList<RouteOption> options) {
        this.options = options;
        return this;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public RouteCoupon getCoupon() {
        return coupon;
    }

    public void setCoupon(RouteCoupon coupon) {
        this.coupon = coupon;
    }

}
