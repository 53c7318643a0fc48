/*
 * Carries the display data for one accident event panel. This covers the title, tag, button text
 * and URL, and distance text and unit, with their colors as int values. It also holds the inner
 * and outer background colors as AccidentBgColor objects and the accident identifiers. Callers
 * fill it through setters and read it through getters, and nothing is validated or converted along
 * the way. Some values have setters but are read back only through toString: frontInfo,
 * carIconUrl, panelDist, accidentDistAlabUnit, and the accident type, level and group id.
 */
package com.baidu.navisdk.pronavi.logic.service.recommend.accident.data;

import com.baidu.navisdk.api.recommendservice.accident.data.AccidentBgColor;

public final class AccidentEventPanelBean {

    /**
     * Returns 0 until setAccidentId is called, since a long field defaults to 0.
     */
    public long getAccidentId() {
        return this.accidentId;
    }

    /**
     * 设置标题
     */
    public void setTitle(final String title) {
        this.title = title;
    }

    public String getTitle() {
        return this.title;
    }

    /**
     * 设置标题颜色
     */
    public void setTitleColor(final int titleColor) {
        // Color values are stored as given and not interpreted here. Every int color reads 0 until
        // it is set.
        this.titleColor = titleColor;
    }

    /**
     * 获取标题颜色
     */
    public int getTitleColor() {
        return titleColor;
    }

    /**
     * 设置距离颜色
     */
    public void setDistDigitColor(final int distDigitColor) {
        this.distDigitColor = distDigitColor;
    }

    /**
     * 获取距离颜色
     */
    public int getDistDigitColor() {
        return this.distDigitColor;
    }

    /**
     * 设置距离单位颜色
     */
    public void setDistUnitColor(final int distUnitColor) {
        this.distUnitColor = distUnitColor;
    }

    /**
     * 获取距离单位颜色
     */
    public int getDistUnitColor() {
        return this.distUnitColor;
    }

    /**
     * 设置按钮标题
     */
    public void setBtnTitle(final String btnTitle) {
        this.btnTitle = btnTitle;
    }

    /**
     * 获取按钮标题
     */
    public String getBtnTitle() {
        return btnTitle;
    }

    /**
     * 设置按钮标题颜色
     */
    public void setBtnTitleColor(final int btnTitleColor) {
        this.btnTitleColor = btnTitleColor;
    }

    /**
     * 获取按钮标题颜色
     */
    public int getBtnTitleColor() {
        return btnTitleColor;
    }

    /**
     * 设置按钮背景颜色
     */
    public void setBtnBgColor(final int btnBgColor) {
        this.btnBgColor = btnBgColor;
    }

    /**
     * 获取按钮背景颜色
     */
    public int getBtnBgColor() {
        return btnBgColor;
    }

    /**
     * 设置单车前后信息
     */
    public void setFrontInfo(final String frontInfo) {
        this.frontInfo = frontInfo;
    }

    /**
     * 设置车辆icon地址
     */
    public void setCarIconUrl(final String carIconUrl) {
        this.carIconUrl = carIconUrl;
    }

    /**
     * 设置loop标签
     */
    public void setLoopTagText(final String loopTagText) {
        this.loopTagText = loopTagText;
    }

    /**
     * 获取loop标签
     */
    public String getLoopTagText() {
        return this.loopTagText;
    }

    /**
     * 设置loop标签颜色
     */
    public void setLoopTagColor(final int color) {
        this.loopTagColor = color;
    }

    /**
     * 获取loop标签颜色
     */
    public int getLoopTagColor() {
        return this.loopTagColor;
    }

    /**
     * 设置中心区域背景色
     */
    public void setInBgColor(final AccidentBgColor inBgColor) {
        // Keeps the caller's object by reference, so later changes to that object show through
        // getInBgColor. Null is allowed, and toString then prints null.
        this.inBgColor = inBgColor;
    }

    /**
     * 获取中心区域背景色
     */
    public AccidentBgColor getInBgColor() {
        return this.inBgColor;
    }

    /**
     * 设置最外围区域背景色
     */
    public void setOutBgColor(final AccidentBgColor outBgColor) {
        this.outBgColor = outBgColor;
    }

    /**
     * 获取最外围区域背景色
     */
    public AccidentBgColor getOutBgColor() {
        return this.outBgColor;
    }

    /**
     * 获取样式id
     */
    public String getStyleId() {
        return this.styleId;
    }

    /**
     * 设置样式id
     */
    public void setStyleId(final String styleId) {
        this.styleId = styleId;
    }

    /**
     * panelDist is a boxed Integer that starts at 0. Passing null is accepted, and toString then
     * prints null.
     */
    public void setPanelDist(Integer panelDist) {
        this.panelDist = panelDist;
    }

    public void setAccidentId(long accidentId) {
        this.accidentId = accidentId;
    }

    public void setAccidentType(int accidentType) {
        this.accidentType = accidentType;
    }

    public void setAccidentLevel(int accidentLevel) {
        this.accidentLevel = accidentLevel;
    }

    public void setAccidentGroupId(long accidentGroupID) {
        this.accidentGroupID = accidentGroupID;
    }

    public void setBtnUrl(String btnUrl) {
        this.btnUrl = btnUrl;
    }

    public String getBtnUrl() {
        return btnUrl;
    }

    /**
     * Distance is kept as display text, separate from its unit and from the int distances
     * accidentAddist and carAddist. No conversion happens between these forms.
     */
    public void setAccidentDist(String dist) {
        this.accidentDist = dist;
    }

    public String getAccidentDist() {
        return this.accidentDist;
    }

    public void setAccidentDistUnit(String distUnit) {
        this.accidentDistUnit = distUnit;
    }

    public String getAccidentDistUnit() {
        return this.accidentDistUnit;
    }

    /**
     * No getter reads accidentDistAlabUnit, so toString is its only reader.
     */
    public void setAccidentDistAlabUnit(String distAlabUnit) {
        this.accidentDistAlabUnit = distAlabUnit;
    }

    /**
     * accidentAddist and carAddist are plain ints that default to 0. The class does not relate
     * them to the string distance fields.
     */
    public void setAccidentAddist(final int accidentAddist) {
        this.accidentAddist = accidentAddist;
    }

    public int getAccidentAddist() {
        return this.accidentAddist;
    }

    public void setCarAddist(int carAddist) {
        this.carAddist = carAddist;
    }

    public int getCarAddist() {
        return this.carAddist;
    }

    @Override
    public String toString() {
        // inBgColor, outBgColor, accidentDistUnit and frontInfo are checked for null before
        // toString is called on them. The other fields are concatenated directly, and Java prints
        // null for any that are null.
        return "AccidentEventPanelBean{" + "title=" + title + ", loop_tag_text" + loopTagText + ", carAddist" + carAddist + ", title_color='" + titleColor + "\', dist_digit_color=" + distDigitColor + ", dist_unit_color=" + distUnitColor + ", loop_tag_color=" + loopTagColor + ", btn_title" + btnTitle + ", btn_title_color" + btnTitleColor + ", btn_url" + btnUrl + ", in_bg_color" + (inBgColor != null ? this.inBgColor.toString() : null) + ", out_bg_color" + (outBgColor != null ? this.outBgColor.toString() : null) + ", panel_dist" + panelDist + ", btn_bg_color" + btnBgColor + ", style_id" + styleId + ", accidentAddist=" + accidentAddist + ", accidentDistAlabUnit=" + accidentDistAlabUnit + ", accidentLevel" + accidentLevel + ", accidentId" + accidentId + ", accidentDist" + accidentDist + ", accidentDistUnit" + (accidentDistUnit != null ? this.accidentDistUnit
                .toString() : null) + ", frontInfo" + (frontInfo != null ? this.frontInfo.toString() : null) + ", accidentType" + accidentType + ", accidentGroupID" + accidentGroupID + ", car_icon_url" + carIconUrl + '}';
    }

    /**
     * Boxed, so it can hold null, but it defaults to 0 rather than null.
     */
    private Integer panelDist = 0;

    //标题
    private String title;

    //标签
    private String loopTagText;

    //主车信息
    private String frontInfo;

    //车辆icon地址
    private String carIconUrl;

    //背景色，第一个是in区域 第二个是out区域
    private AccidentBgColor inBgColor;

    /**
     * Background for the outer area. The inner area's background is in inBgColor above, and either
     * may stay null.
     */
    private AccidentBgColor outBgColor;

    private int titleColor; //标题颜色

    private int distDigitColor; //距离颜色

    private int distUnitColor; //距离单位颜色

    private int loopTagColor; //loop标签颜色

    private String btnTitle; //按钮标题

    private int btnTitleColor; //按钮标题颜色

    private int btnBgColor; //按钮背景颜色

    /**
     * Returned unchanged by getBtnUrl. The class does not check its format.
     */
    private String btnUrl;

    /**
     * Stored as text and returned unchanged by getStyleId.
     */
    private String styleId; //事故样式id

    private String accidentDist; //事故距离

    private String accidentDistUnit; //事故距离单位

    private String accidentDistAlabUnit;

    /**
     * Read back through getAccidentId. The type, level and group id below are reachable only
     * through toString.
     */
    private long accidentId;

    private int accidentLevel;

    private int accidentType;

    private long accidentGroupID;

    /**
     * Int distance returned by getAccidentAddist, separate from the text distance fields above.
     */
    private int accidentAddist;

    /**
     * Int distance returned by getCarAddist. It defaults to 0 until setCarAddist is called.
     */
    private int carAddist;

}
