/*
 * Carries one coupon's name, discount, upTo cap, rangeMin and rangeMax bounds and validity text,
 * and exposes them only through getters.
 */
package com.valbeno.goti.model;

//A coupon as stored under "coupon/"
public class CouponData {

    private String couponName, validity;
    private double discount;
    private int upTo, rangeMin, rangeMax;

    public String getCouponName() {
        return couponName;
    }

    public double getDiscount() {
        return discount;
    }

    public int getUpTo() {
        return upTo;
    }

    public int getRangeMin() {
        return rangeMin;
    }

    public int getRangeMax() {
        return rangeMax;
    }

    public String getValidity() {
        return validity;
    }
}
