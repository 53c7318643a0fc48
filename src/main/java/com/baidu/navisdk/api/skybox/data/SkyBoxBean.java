/*
 * Holds the timing for a sky box: a rise time and a down time, each with a before and an after
 * value, all as longs. It also holds a style. Values go in through setters and come out through
 * getters. The setter and getter for style are named setSkyBoxStyle and getSkyBoxStyle, not after
 * the field. toString gives a one-line summary.
 */
package com.baidu.navisdk.api.skybox.data;

public final class SkyBoxBean {

    private long riseTime;
    private long riseBeforeTime;
    private long riseAfterTime;
    private long downTime;
    private long downBeforeTime;
    private long downAfterTime;

    private SkyBoxStyle style;

    public final long getRiseTime() {
        return this.riseTime;
    }

    public final long getRiseBeforeTime() {
        return this.riseBeforeTime;
    }

    public final long getRiseAfterTime() {
        return this.riseAfterTime;
    }

    public final long getDownTime() {
        return this.downTime;
    }

    public final SkyBoxStyle getSkyBoxStyle() {
        return this.style;
    }

    public final long getDownBeforeTime() {
        return this.downBeforeTime;
    }

    public final long getDownAfterTime() {
        return this.downAfterTime;
    }

    /**
     * Prints the style by its getValue result, or null when no style is set. Style is placed
     * between downTime and the down before/after values rather than last.
     */
    public String toString() {
        return "SkyBoxBean(risetime=" + this.riseTime + ", riseBeforeTime=" + this.riseBeforeTime + ", riseAfterTime=" + this.riseAfterTime + ", downTime=" + this.downTime + ", skyBoxStyle=" + (this.style != null ? this.style.getValue() : null) + " , downBeforeTime=" + this.downBeforeTime + ", downAfterTime=" + this.downAfterTime + ')';
    }

    public final void setRiseTime(long riseTime) {
        this.riseTime = riseTime;
    }

    public final void setRiseBeforeTime(long riseBeforeTime) {
        this.riseBeforeTime = riseBeforeTime;
    }

    public final void setRiseAfterTime(long riseAfterTime) {
        this.riseAfterTime = riseAfterTime;
    }

    public final void setDownTime(long downTime) {
        this.downTime = downTime;
    }

    public final void setSkyBoxStyle(SkyBoxStyle style) {
        this.style = style;
    }

    public final void setDownBeforeTime(long downBeforeTime) {
        this.downBeforeTime = downBeforeTime;
    }

    public final void setDownAfterTime(long downAfterTime) {
        this.downAfterTime = downAfterTime;
    }

    public final void setReservedFirst(Integer value) {
    }

    public final void setReservedSecond(Integer value) {
    }

    public final void setReservedThird(Integer value) {
    }

    public final void setReservedFourth(Integer value) {
    }
}
