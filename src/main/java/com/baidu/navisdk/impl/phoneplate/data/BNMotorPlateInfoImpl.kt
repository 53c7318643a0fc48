/*
 * Holds the plate data of a motorcycle. Unlike the car class, plateList returns a list owned by
 * this object instead of parsing fullPlate, and findPlateInfo searches that list. Plate number,
 * vehicle type and platePa come from the interface defaults. equals, hashCode and toString cover
 * the same hand-listed fields.
 */
package com.baidu.navisdk.impl.phoneplate.data

import com.baidu.navisdk.api.plate.data.BNMotorPlateInfo
import com.baidu.navisdk.api.plate.data.VehiclePassportInfo
import com.baidu.navisdk.impl.phoneplate.helper.PlateHelper

/**
 * 摩托车车牌
 *
 */
class BNMotorPlateInfoImpl : BNMotorPlateInfo {
    override var fullPlate: String = "" //全车牌
    override var etc = -1 //电子车牌开关
    override var icon = "" //车牌中自定义头像地址

    var tag: Int = 0
    override var subVehicleType: Int = 0
    override var passportIds: String = ""
    override var powerType: Int = 0
    override var plateType: Int = 0
    override var displacement: String? = null
    /**
     * Returned directly by plateList, so any items a caller adds are stored here. It starts empty,
     * and it is not part of equals or hashCode.
     */
    private val pileList: ArrayList<VehiclePassportInfo> = arrayListOf()

    fun isNewEnergy(): Boolean {
        return PlateHelper.isNewEnergyMotor(this)
    }

    override val plateNumber: String
        get() = super.plateNumber

    override val vehicleType: Int
        get() = super.vehicleType

    override val platePa: String
        get() = super.platePa

    /**
     * Gives the first exact plate match, or an empty VehiclePassportInfoImpl when none matches,
     * never null.
     */
    override fun findPlateInfo(plate: String): VehiclePassportInfo {
        return plateList.firstOrNull { it.plate == plate } ?: VehiclePassportInfoImpl()
    }

    override val plateList: ArrayList<VehiclePassportInfo>
        get() = pileList


    /**
     * Must use the same fields as equals. passportIds goes through PlateHelper rather than
     * String.hashCode.
     */
    override fun hashCode(): Int {
        var result = fullPlate.hashCode()
        result = 31 * result + tag
        result = 31 * result + etc
        result = 31 * result + icon.hashCode()
        result = 31 * result + subVehicleType
        result = 31 * result + PlateHelper.passportIdsHashCode(passportIds)
        result = 31 * result + powerType
        result = 31 * result + plateType
        result = 31 * result + (displacement?.hashCode() ?: 0)
        return result
    }

    /**
     * passportIds is compared by PlateHelper instead of plain string equality, and the plate list
     * is ignored.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as BNMotorPlateInfoImpl

        if (fullPlate != other.fullPlate) return false
        if (tag != other.tag) return false
        if (etc != other.etc) return false
        if (icon != other.icon) return false
        if (subVehicleType != other.subVehicleType) return false
        if (PlateHelper.isPassportIdsDiff(passportIds, other.passportIds)) return false
        if (powerType != other.powerType) return false
        if (plateType != other.plateType) return false
        if (displacement != other.displacement) return false

        return true
    }

    /**
     * Calls isNewEnergy and the interface getters, so this string reflects derived values as well
     * as stored fields.
     */
    override fun toString(): String {
        return "BNMotorPlateInfoImpl(fullPlate='$fullPlate', platePA='$platePa',"+
            " plateNumber='$plateNumber', tag=$tag, etc=$etc, icon='$icon', subVehicleType=$subVehicleType," +
            " isNewEnergy=${isNewEnergy()}, passportIds='$passportIds', powerType=$powerType, plateType=$plateType, " +
            "displacement=$displacement)"
    }
}
