/*
 * Describes an accident event panel: title, loop tag and button texts, their int colors, inner and
 * outer background colors, a panel distance, a style id and a car icon url. Callers fill it
 * through setters and read it back through getters. isComplete decides whether enough of it is set
 * to use, and toString dumps every field.
 */
package com.baidu.navisdk.api.recommendservice.accident.data;

import android.text.TextUtils;

public final class AccidentEventPanelBean {
    private String title;
    private String loopTag;
    private int titleColor;
    private int distDigitColor;
    private int distUnitColor;
    private int loopTagColor;
    private String btnTitle;
    private int btnTitleColor;
    private String btnUrl;
    private AccidentBgColor inBgColor;
    private AccidentBgColor outBgColor;
    /**
     * Boxed so it can be null. It starts at 0, which isComplete rejects, so a bean passes that
     * check only after setPanelDist is given a non-zero value or null.
     */
    private Integer panelDist = 0;
    private String styleId;
    private int btnBgColor;
    private String carIconUrl;

    public final void setBtnTitle(String btnTitle) {
        this.btnTitle = btnTitle;
    }

    public final String getBtnTitle() {
        return this.btnTitle;
    }

    public final int getDistDigitColor() {
        return this.distDigitColor;
    }

    public final void setDistDigitColor(int distDigitColor) {
        this.distDigitColor = distDigitColor;
    }

    public final void setDistUnitColor(int distUnitColor) {
        this.distUnitColor = distUnitColor;
    }

    public final void setLoopTagColor(int loopTagColor) {
        this.loopTagColor = loopTagColor;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final int getDistUnitColor() {
        return this.distUnitColor;
    }

    public final AccidentBgColor getInBgColor() {
        return this.inBgColor;
    }

    public final String getLoopTag() {
        return this.loopTag;
    }

    public final int getLoopTagColor() {
        return this.loopTagColor;
    }

    public final AccidentBgColor getOutBgColor() {
        return this.outBgColor;
    }

    public final Integer getPanelDist() {
        return this.panelDist;
    }

    public final String getStyleId() {
        return this.styleId;
    }

    public final String getTitle() {
        return this.title;
    }

    public final int getTitleColor() {
        return this.titleColor;
    }

    /**
     * Returns true only when all of these hold: title and btnTitle are non-empty
     * (TextUtils.isEmpty treats null and "" alike), titleColor, distDigitColor and btnTitleColor
     * are non-zero, panelDist is null or non-zero, and both background colors are non-null. Loop
     * tag, unit and button background colors, urls and style id are not checked. Example: all set
     * but panelDist left at its default 0 gives false, while setPanelDist(null) lets that step
     * through.
     */
    public final boolean isComplete() {
        boolean complete;
        if (!TextUtils.isEmpty(title)) {
            if (!TextUtils.isEmpty(btnTitle)) {
                // A color of 0 counts as unset here, so an explicitly set 0 color fails the check
                // the same way.
                if (titleColor != 0 && distDigitColor != 0) {
                    if (distDigitColor != 0) {
                        if (btnTitleColor != 0 && titleColor != 0) {
                            Integer dist = panelDist;
                            // The null test runs first, so unboxing for the comparison with 0
                            // never meets a null.
                            if (dist == null || dist != 0) {
                                // Once the panelDist check passes, a missing background color
                                // falls through to the false return just below.
                                if (inBgColor != null) {
                                    if (outBgColor != null) {
                                        complete = true;
                                        return complete;
                                    }
                                }

                                complete = false;
                                return complete;
                            }
                        }
                    }
                }
            }
        }

        complete = false;
        return complete;
    }

    public String toString() {
        // Background colors print through their own toString, or as null when unset. The remaining
        // values are joined by plain string concatenation.
        return "AccidentEventPanelBean{title=" + this.title + "loop_tag=" + this.loopTag + ", title_color='" + this.titleColor + "', dist_digit_color=" + this.distDigitColor + ", dist_unit_color=" + this.distUnitColor + ", loop_tag_color=" + this.loopTagColor + ", btn_title" + this.btnTitle + ", btn_title_color" + this.btnTitleColor + ", btn_url" + this.btnUrl + ", in_bg_color" + (this.inBgColor != null ? this.inBgColor.toString() : null) + ", out_bg_color" + (this.outBgColor != null ? this.outBgColor.toString() : null) + ", panel_dist" + this.panelDist + ", style_id" + this.styleId + ", btn_bg_color" + this.btnBgColor + ", car_icon_url" + this.carIconUrl + '}';
    }

    public final void setInBgColor(AccidentBgColor inBgColor) {
        this.inBgColor = inBgColor;
    }

    public final void setBtnTitleColor(int btnTitleColor) {
        this.btnTitleColor = btnTitleColor;
    }

    public final int getBtnTitleColor() {
        return this.btnTitleColor;
    }

    public final String getBtnUrl() {
        return this.btnUrl;
    }

    public final String getCarIconUrl() {
        return this.carIconUrl;
    }

    public final void setTitleColor(int titleColor) {
        this.titleColor = titleColor;
    }

    public final void setPanelDist(Integer panelDist) {
        this.panelDist = panelDist;
    }

    public final void setBtnUrl(String btnUrl) {
        this.btnUrl = btnUrl;
    }

    public final void setCarIconUrl(String carIconUrl) {
        this.carIconUrl = carIconUrl;
    }

    public final void setLoopTag(String loopTag) {
        this.loopTag = loopTag;
    }

    public final void setStyleId(String styleId) {
        this.styleId = styleId;
    }

    public final int getBtnBgColor() {
        return this.btnBgColor;
    }

    public final void setOutBgColor(AccidentBgColor outBgColor) {
        this.outBgColor = outBgColor;
    }

    public final void setBtnBgColor(int btnBgColor) {
        this.btnBgColor = btnBgColor;
    }
}
