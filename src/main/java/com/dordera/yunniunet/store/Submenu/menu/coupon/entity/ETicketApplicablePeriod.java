/*
 * An immutable pair of start and end times of day for a package coupon, both "HH:mm" strings set
 * once in the constructor.
 */
package com.dordera.yunniunet.store.Submenu.menu.coupon.entity;

/**
 * The hours of the day a package coupon can be used, as the time picker writes them (HH:mm).
 */
public class ETicketApplicablePeriod {
    /**
     * Zero-padded "HH:mm" strings sort like times, so "09:30" compares below "18:00" with
     * String.compareTo.
     */
    private String beginOfDay;
    private String endOfDay;

    public ETicketApplicablePeriod(String beginOfDay, String endOfDay) {
        this.beginOfDay = beginOfDay;
        this.endOfDay = endOfDay;
    }

    public String getBeginOfDay() {
        return beginOfDay;
    }

    public String getEndOfDay() {
        return endOfDay;
    }
}
