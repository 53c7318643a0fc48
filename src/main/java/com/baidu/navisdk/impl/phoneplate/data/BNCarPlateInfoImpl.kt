/*
 * Holds the plate and vehicle profile of a four-wheeled car, plus its new-energy charging
 * preferences in a nested object. Most fields are plain mutable state. The plate list is rebuilt
 * from fullPlate whenever it is read, and plate number, vehicle type and platePa come from the
 * interface's default getters. Remaining mileage and charge interval live in BNSettingManager
 * rather than in the object, and a first-read flag shared by every instance decides when those
 * stored values get overwritten. equals, hashCode and toString each list the same fields by hand,
 * so a new field must be added to all three.
 */
package com.baidu.navisdk.impl.phoneplate.data

import com.baidu.navisdk.api.plate.constant.PlateConstant
import com.baidu.navisdk.api.plate.data.BNCarPlateInfo
import com.baidu.navisdk.api.plate.data.VehiclePassportInfo
import com.baidu.navisdk.comapi.setting.BNSettingManager
import com.baidu.navisdk.impl.phoneplate.helper.PlateHelper
import com.baidu.navisdk.util.common.LogUtil

/**
 * 四轮车车牌
 */
class BNCarPlateInfoImpl : BNCarPlateInfo {
    override var fullPlate: String = "" //全车牌
    override var etc = -1 //电子车牌开关
    override var icon = "" //车牌中自定义头像地址

    /**
     * Not part of BNCarPlateInfo, but still counted in equals and hashCode, so two plates that
     * differ only in tag are unequal.
     */
    var tag: Int = 0
    override var subVehicleType: Int = 0
    override var passportIds: String = ""
    override var brandId: Int = 0
    var brandModelId: Int = 0
    override var etcClass: Int = -1
    override var etcColor: Int = -1
    override var brand: String = ""
    override var brandModel: String = ""
    override var brandName: String = ""
    override var pickUp: Int = 0 //接机标识
    override var newEnergyTag: Int = 0 // 新能源标签
    override var newEnergyExt: String = ""
    /**
     * Each car starts with its own default preference object, and equals compares it by value
     * rather than by reference.
     */
    override var chargingPrefer: BNCarPlateInfo.ChargingPrefer = ChargingPreferImpl()
    override var powerType: Int = 0
    override var areaPlate: String? = null
    var multiFlag: String? = null

    override val plateNumber: String
        get() = super.plateNumber

    /**
     * Recomputed from fullPlate, vehicleType and subVehicleType on every read, so it always
     * follows the current field values.
     */
    override val plateList: ArrayList<VehiclePassportInfo>
        get() = PlateHelper.parsePlateList(fullPlate, vehicleType, subVehicleType)

    override val vehicleType: Int
        get() = super.vehicleType

    override val platePa: String
        get() = super.platePa

    /**
     * Returns the first entry whose plate matches exactly. When nothing matches it returns an
     * empty VehiclePassportInfoImpl, never null. Every call parses the plate list again.
     */
    override fun findPlateInfo(plate: String): VehiclePassportInfo {
        return plateList.firstOrNull { it.plate == plate } ?: VehiclePassportInfoImpl()
    }

    fun isNewEnergy(): Boolean {
        return PlateHelper.isNewEnergyCar(this)
    }

    /**
     * Defaults are a 400 mileage, charging from 20 to 90, and realMileage equal to mileage.
     */
    class ChargingPreferImpl : BNCarPlateInfo.ChargingPrefer {
        override var mileage: Int = 400
        override var chargeStart: Int = 20
        override var chargeEnd: Int = 90
        override var chargePrefer: Int = 0
            private set
        override var pileList: ArrayList<Int> = arrayListOf()
        override var brandPile: String? = null
        override var pilePrefers: Int = 0
        override var pileBrandPrefers: String = ""
        override var realMileage: Int = 400

        /**
         * The flag lives in the companion, so only the first read across all instances stores the
         * default interval, overwriting any saved value. Every read after that returns the saved
         * setting, or the default if nothing is saved.
         */
        override val chargeInterval: Int
            get() {
                // 首次获取时先写入默认充电间隔
                if (firstGetChargeInterval) {
                    firstGetChargeInterval = false
                    BNSettingManager.setNewEnergyChargeIntr(
                        PlateConstant.defaultChargeInterval()
                    )
                }
                return BNSettingManager.getInt(
                    "nav_car_new_energy_charge_interval",
                    PlateConstant.defaultChargeInterval()
                )
            }

        /**
         * The first read anywhere in the process returns realMileage and saves it. Later reads
         * return the saved value, which defaults to 400. Values are backed by settings, so all
         * instances share one stored mileage.
         */
        override var restMileage: Int
            get() {
                if (LogUtil.CAR_PLATE.isOpen()) {
                    LogUtil.CAR_PLATE.e("BNCarPlateInfo", "getRestMileage --> firstGetNeRemainMileage = $firstGetRestMileage")
                }
                // 首次获取时以实际续航覆盖本地保存的剩余里程
                if (firstGetRestMileage) {
                    firstGetRestMileage = false
                    BNSettingManager.setNewEnergyRemainMileage(realMileage)
                    if (LogUtil.CAR_PLATE.isOpen()) {
                        LogUtil.CAR_PLATE.e("BNCarPlateInfo", "getRestMileage --> restMileage = $realMileage")
                    }
                    return realMileage
                }
                var restMileage = BNSettingManager.getInt(
                    "nav_car_new_energy_remain_mileage",
                    400
                )
                // The saved value is capped at this object's mileage, for example saved 450 with
                // mileage 400 gives 400. The very first read skips this cap.
                if (restMileage > mileage) {
                    restMileage = mileage
                }
                if (LogUtil.CAR_PLATE.isOpen()) {
                    LogUtil.CAR_PLATE.e("BNCarPlateInfo", "getRestMileage --> restMileage = $restMileage")
                }
                return restMileage
            }
            set(mileage) {
                // Only writes the setting. Nothing is kept on the object, and the next read
                // applies the mileage cap.
                BNSettingManager.setNewEnergyRemainMileage(mileage)
            }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as ChargingPreferImpl

            if (mileage != other.mileage) return false
            // This goes through the getter, so comparing objects reads settings and can trigger
            // the first-read write.
            if (restMileage != other.restMileage) return false
            if (chargeStart != other.chargeStart) return false
            if (chargeEnd != other.chargeEnd) return false
            if (chargePrefer != other.chargePrefer) return false
            if (pileList != other.pileList) return false
            if (brandPile != other.brandPile) return false
            if (pilePrefers != other.pilePrefers) return false
            if (pileBrandPrefers != other.pileBrandPrefers) return false

            return realMileage == other.realMileage
        }

        /**
         * Uses the same fields as equals, with restMileage again taken from settings through the
         * getter.
         */
        override fun hashCode(): Int {
            var result = mileage
            result = 31 * result + restMileage
            result = 31 * result + chargeStart
            result = 31 * result + chargeEnd
            result = 31 * result + chargePrefer
            result = 31 * result + pileList.hashCode()
            result = 31 * result + (brandPile?.hashCode() ?: 0)
            result = 31 * result + pilePrefers
            result = 31 * result + pileBrandPrefers.hashCode()
            result = 31 * result + realMileage
            return result
        }

        /**
         * Reading chargeInterval and restMileage here means that logging an object can cause the
         * first-read writes to settings.
         */
        override fun toString(): String {
            return "ChargingPrefer(mileage=$mileage, restMileage=$restMileage, chargeStart=$chargeStart," +
                " chargeEnd=$chargeEnd, chargeInterval=$chargeInterval, chargePrefer=$chargePrefer," +
                " pileList=$pileList, brandPile=$brandPile, pilePrefers=$pilePrefers," +
                " pileBrandPrefers='$pileBrandPrefers', realMileage=$realMileage)"
        }

        /**
         * These flags start true, and only their getters set them to false, so each first-read
         * step runs once per loaded class.
         */
        companion object ChargingPreferCompanion {

            private var firstGetChargeInterval = true
            private var firstGetRestMileage = true
        }
    }

    /**
     * passportIds is hashed through PlateHelper, matching the helper comparison that equals uses.
     * The derived getters are left out.
     */
    override fun hashCode(): Int {
        var result = fullPlate.hashCode()
        result = 31 * result + tag
        result = 31 * result + etc
        result = 31 * result + icon.hashCode()
        result = 31 * result + subVehicleType
        result = 31 * result + PlateHelper.passportIdsHashCode(passportIds)
        result = 31 * result + powerType
        result = 31 * result + (areaPlate?.hashCode() ?: 0)
        result = 31 * result + (multiFlag?.hashCode() ?: 0)
        result = 31 * result + etcClass
        result = 31 * result + etcColor
        result = 31 * result + pickUp
        result = 31 * result + brandModelId
        result = 31 * result + brandId
        result = 31 * result + newEnergyTag
        result = 31 * result + brand.hashCode()
        result = 31 * result + brandModel.hashCode()
        result = 31 * result + brandName.hashCode()
        result = 31 * result + newEnergyExt.hashCode()
        result = 31 * result + chargingPrefer.hashCode()
        return result
    }

    /**
     * The car and motorcycle classes never compare equal, because javaClass must match.
     * chargingPrefer equality reads restMileage from settings.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as BNCarPlateInfoImpl

        if (fullPlate != other.fullPlate) return false
        if (tag != other.tag) return false
        if (etc != other.etc) return false
        if (icon != other.icon) return false
        if (subVehicleType != other.subVehicleType) return false
        if (PlateHelper.isPassportIdsDiff(passportIds, other.passportIds)) return false
        if (powerType != other.powerType) return false
        if (areaPlate != other.areaPlate) return false
        if (multiFlag != other.multiFlag) return false
        if (etcClass != other.etcClass) return false
        if (etcColor != other.etcColor) return false
        if (pickUp != other.pickUp) return false
        if (brandModelId != other.brandModelId) return false
        if (brandId != other.brandId) return false
        if (newEnergyTag != other.newEnergyTag) return false
        if (brand != other.brand) return false
        if (brandModel != other.brandModel) return false
        if (brandName != other.brandName) return false
        if (newEnergyExt != other.newEnergyExt) return false
        if (chargingPrefer != other.chargingPrefer) return false

        return true
    }

    /**
     * Calls isNewEnergy and the derived plate getters, so building this string parses fullPlate.
     */
    override fun toString(): String {
        return "BNCarPlateInfo(fullPlate='$fullPlate', platePA='$platePa',"+
            " plateNumber='$plateNumber', tag=$tag, etc=$etc, icon='$icon', subVehicleType=$subVehicleType, isNewEnergy=${isNewEnergy()},"+
            " powerType=$powerType, areaPlate=$areaPlate, multiFlag=$multiFlag, etcClass=$etcClass,"+
            " etcColor=$etcColor, pickUp=$pickUp, brandModelId=$brandModelId, brandId=$brandId,"+
            " newEnergyTag=$newEnergyTag, brand='$brand', brandModel='$brandModel', brandName='$brandName',"+
            " newEnergyExt='$newEnergyExt', chargingPrefer=$chargingPrefer, passportIds='$passportIds')"
    }
}
