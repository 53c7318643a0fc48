/*
 * Holds a truck's plate and vehicle profile behind the TruckPlateInfo interface, mostly as plain
 * per-instance fields with getters and setters. The profile covers dimensions, weights, axle data,
 * emission and power codes, and passport ids. The pass and limit switches are the exception: they
 * are bits of one funcOn integer kept in the TruckNaviPreferences singleton, so every instance
 * reads and changes the same value. Passport objects are not stored; getPileList asks PlateHelper
 * for them on each call, and findPileById searches that result. equals, hashCode and toString walk
 * the same field set.
 */
package com.baidu.navisdk.impl.phoneplate.data

import com.baidu.navisdk.api.plate.data.TruckPlateInfo
import com.baidu.navisdk.api.plate.data.VehiclePassportInfo
import com.baidu.navisdk.impl.phoneplate.helper.PlateHelper
import com.baidu.navisdk.module.trucknavi.preferences.TruckNaviPreferences
import com.baidu.navisdk.util.common.LogUtil

@Suppress("unused", "MemberVisibilityCanBePrivate", "PrivatePropertyName")
class TruckPlateInfoImpl : TruckPlateInfo {
    /**
     * Shared by every instance; getTempTall and getTempWeight fall back to the instance's own tall
     * or weight while these are zero or negative.
     */
    companion object {
        private var tempTall: Float = 0f
        private var tampWeight: Float = 0f
    }

    private var tag: Int = 0
    /**
     * Defaults to -1, unlike the other integer fields, which start at 0.
     */
    private var etc: Int = -1
    private var icon: String = "";
    private var subVehicleType: Int = 0;

    private var passportIds: String = "";//车辆通行证id

    private var truckType: Int = 0;//卡车类型

    private var emisLimit: Int = 0;//汽车排放标准

    private var powerType: Int = 0;//动力类型

    private var plateType: Int = 0;//汽车牌照类型

    private var weight: Float = 0f;//汽车限制总重
    private var length: Float = 0f;//长
    private var width: Float = 0f;//宽
    private var tall: Float = 0f;//高
    private var axlesWeight: Float = 0f;//限制轴重
    private var axlesNumber: Int = 0;//限制轴数
    private var loadWeight: Float = 0f;
    private var oilCost: String = "0";//油费

    private var fullPlate: String = ""
    /**
     * Exposed through getFuncOnValue and setFuncOnValue; toString prints it as isTrailer.
     */
    private var isTrailer: Int = 0//是否为挂车
    /**
     * Read back through getPassportIdsValue, and compared and hashed under that getter in equals
     * and hashCode.
     */
    private var trunkExt: String = "0"

    /**
     * Writes to the shared preference store rather than a field, so the new value applies to all
     * instances; setPassAllowed and setLimitAllowed go through here.
     */
    fun setFuncOn(value: Int) {
        TruckNaviPreferences.getInstance().setFuncOn(value)
    }

    /**
     * Computed by PlateHelper from this object on each read, so it has no field and takes no part
     * in equals or hashCode.
     */
    val isNewEnergy: Boolean
        get() = PlateHelper.isNewEnergy(this)

    fun setTag(value: Int) {
        this.tag = value
    }

    fun getTag(): Int {
        return this.tag
    }

    override fun setEtc(value: Int) {
        this.etc = value
    }

    override fun getEtc(): Int {
        return this.etc
    }

    override fun getAxlesWeight(): Float {
        return this.axlesWeight
    }

    override fun setAxlesWeight(value: Float) {
        this.axlesWeight = value
    }

    /**
     * Each call asks PlateHelper to build the list from getFullPlate, getVehicleType and
     * getSubVehicleType instead of returning a stored one.
     */
    override fun getPileList(): ArrayList<VehiclePassportInfo> {
        return PlateHelper.buildPassportList(getFullPlate(), getVehicleType(), getSubVehicleType())
    }

    override fun getWidth(): Float {
        return this.width
    }

    override fun setWidth(value: Float) {
        this.width = value
    }

    override fun getWeight(): Float {
        return this.weight
    }

    override fun setWeight(value: Float) {
        this.weight = value
    }

    /**
     * Requires the exact same runtime class, then stops at the first differing field. Passport ids
     * follow PlateHelper.isPassportIdsDifferent rather than String equality. funcOn is read from
     * the shared preferences on both sides, so it reflects the global setting, not either object.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as TruckPlateInfoImpl

        if (this.getFullPlate() != other.getFullPlate()) return false
        if (this.getTag() != other.getTag()) return false
        if (this.getEtc() != other.getEtc()) return false
        if (this.getIcon() != other.getIcon()) return false
        if (this.getSubVehicleType() != other.getSubVehicleType()) return false
        if (PlateHelper.isPassportIdsDifferent(this.getPassportIds(), other.getPassportIds())) return false
        if (this.getTruckType() != other.getTruckType()) return false
        if (this.getEmisLimit() != other.getEmisLimit()) return false
        if (this.getPowerType() != other.getPowerType()) return false
        if (this.getPlateType() != other.getPlateType()) return false
        if (this.getWeight() != other.getWeight()) return false
        if (this.getLength() != other.getLength()) return false
        if (this.getWidth() != other.getWidth()) return false
        if (this.getTall() != other.getTall()) return false
        if (this.getAxlesWeight() != other.getAxlesWeight()) return false
        if (this.getAxlesNumber() != other.getAxlesNumber()) return false
        if (this.getLoadWeight() != other.getLoadWeight()) return false
        if (this.getOilCost() != other.getOilCost()) return false
        if (this.getFuncOn() != other.getFuncOn()) return false
        if (this.getFuncOnValue() != other.getFuncOnValue()) return false
        if (this.getPassportIdsValue() != other.getPassportIdsValue()) return false

        return true
    }

    /**
     * Uses the usual 31-multiplier chain over the same fields as equals, adding Int fields
     * directly. Passport ids go through PlateHelper.passportIdsHashCode to match the helper-based
     * comparison. Because funcOn comes from shared preferences, changing it changes every
     * instance's hash at once, which matters for objects already held in hash-based collections.
     */
    override fun hashCode(): Int {
        var result = this.getFullPlate().hashCode()
        result = 31 * result + this.getTag().hashCode()
        result = 31 * result + this.getEtc()
        result = 31 * result + this.getIcon().hashCode()
        result = 31 * result + this.getSubVehicleType()
        result = 31 * result + PlateHelper.passportIdsHashCode(this.getPassportIds())
        result = 31 * result + this.getTruckType()
        result = 31 * result + this.getEmisLimit()
        result = 31 * result + this.getPowerType()
        result = 31 * result + this.getPlateType()
        result = 31 * result + this.getWeight().hashCode()
        result = 31 * result + this.getLength().hashCode()
        result = 31 * result + this.getWidth().hashCode()
        result = 31 * result + this.getTall().hashCode()
        result = 31 * result + this.getAxlesWeight().hashCode()
        result = 31 * result + this.getAxlesNumber()
        result = 31 * result + this.getLoadWeight().hashCode()
        result = 31 * result + this.getOilCost().hashCode()
        result = 31 * result + this.getFuncOn()
        result = 31 * result + this.getFuncOnValue()
        result = 31 * result + this.getPassportIdsValue().hashCode()
        return result
    }

    override fun setPassportIds(value: String) {
        this.passportIds = value
    }

    override fun setEmisLimit(value: Int) {
        this.emisLimit = value
    }

    override fun setPowerType(value: Int) {
        this.powerType = value
    }

    /**
     * A set bit 0 of funcOn means passing is not allowed: funcOn = 3 gives false, funcOn = 2 gives
     * true.
     */
    override fun isPassAllowed(): Boolean {
        return (getFuncOn() and 1) != 1
    }

    /**
     * Allowing clears bit 0 and disallowing sets it, leaving other bits alone: from funcOn = 3,
     * setPassAllowed(true) stores 3 and ~1 = 2.
     */
    override fun setPassAllowed(value: Boolean) {
        val funcOn = getFuncOn()
        setFuncOn(if (value) funcOn and 0x01.inv() else funcOn or 0x01)
    }

    /**
     * Same scheme on bit 1: funcOn = 1 gives true, while funcOn = 2 or 3 gives false.
     */
    override fun isLimitAllowed(): Boolean {
        return (getFuncOn() and 2) != 2
    }

    /**
     * From funcOn = 1, setLimitAllowed(false) stores 1 or 2 = 3, and setLimitAllowed(true) leaves
     * it at 1.
     */
    override fun setLimitAllowed(value: Boolean) {
        val funcOn = getFuncOn()
        setFuncOn(if (value) funcOn and 0x02.inv() else funcOn or 0x02)
    }

    override fun getTall(): Float {
        return this.tall
    }

    override fun setTall(value: Float) {
        this.tall = value
    }

    override fun getAxlesNumber(): Int {
        return this.axlesNumber
    }

    override fun setAxlesNumber(value: Int) {
        this.axlesNumber = value
    }

    override fun getLoadWeight(): Float {
        return this.loadWeight
    }

    override fun setLoadWeight(value: Float) {
        this.loadWeight = value
    }

    override fun getPassportIdsValue(): String {
        return this.trunkExt
    }

    override fun setTrunkExt(value: String) {
        this.trunkExt = value
    }

    override fun getFullPlate(): String {
        return this.fullPlate
    }

    override fun setFullPlate(value: String) {
        this.fullPlate = value
    }

    override fun getOilCost(): String {
        return this.oilCost
    }

    override fun setOilCost(value: String) {
        this.oilCost = value
    }

    /**
     * Logs both values when CAR_PLATE logging is enabled, then returns the shared tempTall if it
     * is positive, else this object's tall: tempTall = 0 with tall = 4.2 yields 4.2.
     */
    override fun getTempTall(): Float {
        if (LogUtil.CAR_PLATE.isEnabled()) {
            LogUtil.CAR_PLATE.e("BNTruckPlateInfo", "getTempTall --> tempTall = $tempTall, tall = ${getTall()}")
        }
        return if (tempTall <= 0f) getTall() else tempTall
    }


    override fun getLength(): Float {
        return this.length
    }

    override fun setLength(value: Float) {
        this.length = value
    }

    /**
     * Not a field: each call reads the current value from the TruckNaviPreferences singleton.
     */
    override fun getFuncOn(): Int {
        return TruckNaviPreferences.getInstance().getFuncOn()
    }

    override fun getFuncOnValue(): Int {
        return this.isTrailer
    }

    override fun setFuncOnValue(value: Int) {
        this.isTrailer = value
    }

    /**
     * Same rule with the shared tampWeight: tampWeight = 0 with weight = 18 yields 18, and
     * tampWeight = 25 yields 25 whatever the weight.
     */
    override fun getTempWeight(): Float {
        if (LogUtil.CAR_PLATE.isEnabled()) {
            LogUtil.CAR_PLATE.e("BNTruckPlateInfo", "getTempWeight --> tempWeight = $tampWeight, weight = ${getWeight()}")
        }
        return if (tampWeight <= 0f) getWeight() else tampWeight
    }

    override fun getIcon(): String {
        return icon
    }

    override fun getPassportIds(): String {
        return passportIds
    }

    override fun getPlateType(): Int {
        return plateType
    }

    override fun setPlateType(value: Int) {
        this.plateType = value
    }

    override fun getSubVehicleType(): Int {
        return subVehicleType
    }

    override fun setSubVehicleType(value: Int) {
        this.subVehicleType = value
    }

    fun setIcon(value: String) {
        icon = value
    }

    override fun setTruckType(value: Int) {
        this.truckType = value
    }

    override fun getTruckType(): Int {
        return truckType
    }

    /**
     * Returns a new default VehiclePassportInfoImpl rather than null on a miss. A null id matches
     * a passport whose id is null. The list is rebuilt through getPileList on every call.
     */
    override fun findPileById(id: String?): VehiclePassportInfo {
        val pileList = getPileList()
        val findPile = pileList.find {
            it.getId() == id
        }
        return findPile ?: VehiclePassportInfoImpl()
    }

    /**
     * Calls getTempTall and getTempWeight, so formatting an instance also writes their log lines
     * when CAR_PLATE logging is on.
     */
    override fun toString(): String {
        var str: StringBuilder? = StringBuilder()
        str?.apply {
            append("BNTruckPlateInfo(")
            append("fullPlate='${getFullPlate()}', ")
            append("platePA='${getPlatePA()}', ")
            append("plateNumber='${getPlateNumber()}', ")
            append("tag=${getTag()}, ")
            append("etc=${getEtc()}, ")
            append("icon=${getIcon()}, ")
            append("subVehicleType=${getSubVehicleType()}, ")
            append("isNewEnergy=${isNewEnergy}, ")
            append("truckType=${getTruckType()}, ")
            append("emisLimit=${getEmisLimit()}, ")
            append("powerType=${getPowerType()}, ")
            append("plateType=${getPlateType()}, ")
            append("weight=${getWeight()}, ")
            append("length=${getLength()}, ")
            append("width=${getWidth()}, ")
            append("tall=${getTall()}, ")
            append("axlesWeight=${getAxlesWeight()}, ")
            append("axlesNumber=${getAxlesNumber()}, ")
            append("loadWeight=${getLoadWeight()}, ")
            append("oilCost='${getOilCost()}', ")
            append("tempTall=${getTempTall()}, ")
            append("tempWeight=${getTempWeight()}, ")
            append("funcOn=${getFuncOn()}, ")
            append("isTrailer=${getFuncOnValue()}, ")
            append("trunkExt='${getPassportIdsValue()}', ")
            append("passportIds='${getPassportIds()}')")
        }
        return str.toString()
    }

    override fun getEmisLimit(): Int {
        return emisLimit
    }

    override fun getPowerType(): Int {
        return powerType
    }

}
