/*
 * Holds the fields of one accident enlarged-map message, filled through setters and read through
 * getters. isModelValid decides whether the data is usable, because nothing is checked on
 * assignment. Several values can be set but are read back only through toString: showContent, the
 * accident id, type, level and group id, and carAddist. remainDist is also read by isModelValid.
 */
package com.baidu.navisdk.pronavi.logic.service.recommend.accident.data;

public final class AccidentEnlargeModel {

    public int getEnlargeMapMsg() {
        return enlargeMapMsg;
    }

    public String getEnlargeMapType() {
        return enlargeMapType;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * 事故点名称
     */
    public String getStartName() {
        return startName;
    }

    /**
     * 事故处理点名称
     */
    public String getEndName() {
        return endName;
    }

    public int getAccidentAddist() {
        return accidentAddist;
    }

    public String getShowRemainDist() {
        return showRemainDist;
    }

    public String getShowRemainDistUnit() {
        return showRemainDistUnit;
    }

    /**
     * The model is valid only with a nonzero enlargeMapMsg and a remainDist above 0.
     * enlargeMapType, imageUrl and endName may each be null but not empty. Example: msg 5,
     * remainDist 300, imageUrl null and endName "" gives false, because of endName alone.
     * startName and the display strings are not checked.
     */
    public boolean isModelValid() {
        return enlargeMapMsg != 0 && (enlargeMapType == null || enlargeMapType.length() != 0) && remainDist > 0 && (imageUrl == null || imageUrl.length() != 0) && (endName == null || endName.length() != 0);
    }

    public void setEnlargeMapMsg(final int enlargeMapMsg) {
        this.enlargeMapMsg = enlargeMapMsg;
    }

    public void setEnlargeMapType(final String enlargeMapType) {
        this.enlargeMapType = enlargeMapType;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /**
     * remainDist has no getter. Besides toString, its only reader is the positive-distance check
     * in isModelValid.
     */
    public void setRemainDist(final int remainDist) {
        this.remainDist = remainDist;
    }

    public void setShowContent(final String showContent) {
        this.showContent = showContent;
    }

    public void setEndName(final String endName) {
        this.endName = endName;
    }

    public void setAccidentAddist(final int accidentAddist) {
        this.accidentAddist = accidentAddist;
    }

    public void setShowRemainDist(final String showRemainDist) {
        this.showRemainDist = showRemainDist;
    }

    public void setShowRemainDistUnit(final String showRemainDistUnit) {
        this.showRemainDistUnit = showRemainDistUnit;
    }

    public void setAccidentId(final long accidentId) {
        this.accidentId = accidentId;
    }

    public void setAccidentType(final int accidentType) {
        this.accidentType = accidentType;
    }

    public void setAccidentLevel(final int accidentLevel) {
        this.accidentLevel = accidentLevel;
    }

    public void setAccidentGroupId(final long accidentGroupId) {
        // The lower-case parameter name is stored into the field spelled accidentGroupID.
        this.accidentGroupID = accidentGroupId;
    }

    public void clearAccidentGroupId(final long accidentGroupId) {
    }

    public void clearAccidentDist(final String accidentDist) {
    }

    public void setCarAddist(final int carAddist) {
        this.carAddist = carAddist;
    }

    public void setStartName(final String startName) {
        this.startName = startName;
    }

    @Override
    public String toString() {
        // Lists every field, including those without getters, so it is the place to see the full
        // state in logs. Null strings print as null.
        return "BNAccidentEnlargeModel{" + "enlargeMapMsg=" + enlargeMapMsg + ", enlargeMapType='" + enlargeMapType + ", remainDist=" + remainDist + ", imageUrl=" + imageUrl + ", showContent=" + showContent + ", startName=" + startName + ", endName=" + endName + ", accidentAddist='" + accidentAddist + ", showRemainDist=" + showRemainDist + ", showRemainDistUnit='" + showRemainDistUnit + ", accidentId=" + accidentId + ", accidentType=" + accidentType + ", accidentLevel=" + accidentLevel + ", accidentGroupID='" + accidentGroupID + ", accidentDist=" + accidentDist + ", accidentDistUnit='" + accidentDistUnit + ", carAddist=" + carAddist + '}';
    }

    /**
     * The default of 0 makes isModelValid return false until a nonzero value is set.
     */
    private int enlargeMapMsg;

    private String enlargeMapType;

    /**
     * Must be above 0 for isModelValid to pass. Example: 0 or -10 both fail.
     */
    private int remainDist;

    /**
     * Null passes the validity check, but an empty string fails it.
     */
    private String imageUrl;

    private String showContent;

    private String startName;

    /**
     * Same rule as imageUrl: null is accepted by isModelValid and an empty string is not.
     */
    private String endName;

    private int accidentAddist;

    private String showRemainDist;

    private String showRemainDistUnit;

    private long accidentId;

    private int accidentType;

    private int accidentLevel;

    private long accidentGroupID;

    private String accidentDist;

    private String accidentDistUnit;

    private int carAddist;

}
