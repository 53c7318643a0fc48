/*
 * Holds one vehicle passport record as plain fields behind VehiclePassportInfo, with dates kept as
 * epoch seconds. Its validity state is computed from the system clock against registerDate and
 * expireDate on each call, independently of the stored status field. toBundle packs a subset of
 * the fields, while equals, hashCode and toString cover all eleven.
 */
package com.baidu.navisdk.impl.phoneplate.data

import android.os.Bundle
import android.text.TextUtils
import com.baidu.navisdk.api.plate.data.VehiclePassportInfo

@Suppress("unused")
class VehiclePassportInfoImpl : VehiclePassportInfo {
    private var id: String? = null
    private var plate: String? = null
    /**
     * Starts at 1, while the other integer fields start at 0.
     */
    private var vehicleType: Int = 1
    private var registerDate: Long = 0
    private var expireDate: Long = 0
    private var status: Int = 0
    private var passportTitle: String? = null
    private var cityId: Int = 0
    private var cityName: String? = null
    private var infoIds: String? = null
    private var limitRule: String? = null

    override fun getId(): String? {
        return id
    }

    override fun setId(value: String?) {
        id = value
    }

    override fun getPlate(): String? {
        return plate
    }

    override fun setPlate(value: String?) {
        plate = value
    }

    override fun getVehicleType(): Int {
        return vehicleType
    }

    override fun setVehicleType(value: Int) {
        vehicleType = value
    }

    override fun getRegisterDate(): Long {
        return registerDate
    }

    override fun setRegisterDate(value: Long) {
        registerDate = value
    }

    override fun getExpireDate(): Long {
        return expireDate
    }

    override fun setExpireDate(value: Long) {
        expireDate = value
    }

    override fun getStatus(): Int {
        return status
    }

    override fun setStatus(value: Int) {
        status = value
    }

    override fun getPassportTitle(): String? {
        return passportTitle
    }

    override fun setPassportTitle(value: String?) {
        passportTitle = value
    }

    override fun getCityId(): Int {
        return cityId
    }

    override fun setCityId(value: Int) {
        cityId = value
    }

    override fun getCityName(): String? {
        return cityName
    }

    override fun setCityName(value: String?) {
        cityName = value
    }

    override fun getInfoIds(): String? {
        return infoIds
    }

    override fun setInfoIds(value: String?) {
        infoIds = value
    }

    override fun getLimitRule(): String? {
        return limitRule
    }

    override fun setLimitRule(value: String?) {
        limitRule = value
    }

    /**
     * Compares the current epoch second with the stored dates and returns 2 before registerDate
     * and 3 while registerDate + 1 <= now < expireDate. Anything else returns 1, including an
     * expireDate of 0. With registerDate = 1000 and expireDate = 2000, now = 999 gives 2 and 1500
     * gives 3. The value 1000 itself gives 1 because 1001 > 1000, and 2000 also gives 1. The
     * stored status field is not consulted.
     */
    override fun getStatusCode(): Int {
        // 时间单位为秒
        val now = System.currentTimeMillis() / 1000L
        return when {
            // 待生效
            now < getRegisterDate() -> 2
            // 生效中
            now < getExpireDate() && getRegisterDate() + 1L <= now -> 3
            // 已过期
            else -> 1
        }
    }

    /**
     * Applies the same two conditions as getStatusCode and returns the pending, active or expired
     * label matching codes 2, 3 and 1.
     */
    override fun getStatusText(): String {
        val now = System.currentTimeMillis() / 1000L
        return when {
            now < getRegisterDate() -> "待生效"
            now < getExpireDate() && getRegisterDate() + 1L <= now -> "生效中"
            else -> "已过期"
        }
    }

    /**
     * A null or empty id yields null instead of a Bundle. The dates are written only as a pair,
     * and only when both are non-zero. city_id is skipped only for -1, so the default 0 is
     * written. info_ids and pass_title are skipped when null or empty. plate, vehicleType, status,
     * cityName and limitRule are never put.
     */
    override fun toBundle(): Bundle? {
        if (getId().isNullOrEmpty()){
            return null
        }
        val args = Bundle()
        args.putString("pass_id", getId())
        if (getRegisterDate() != 0L && getExpireDate() != 0L) {
            args.putLong("register_date", getRegisterDate())
            args.putLong("expire_date", getExpireDate())
        }
        if (getCityId() != -1) {
            args.putInt("city_id", getCityId())
        }
        if (!TextUtils.isEmpty(getInfoIds())) {
            args.putString("info_ids", getInfoIds())
        }
        if (!TextUtils.isEmpty(getPassportTitle())) {
            args.putString("pass_title", getPassportTitle())
        }
        return args
    }

    /**
     * Requires the same runtime class and compares every field, with nullable strings compared by
     * ==, so two nulls match.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as VehiclePassportInfoImpl

        if (this.getId() != other.getId()) return false
        if (this.getPlate() != other.getPlate()) return false
        if (this.getVehicleType() != other.getVehicleType()) return false
        if (this.getRegisterDate() != other.getRegisterDate()) return false
        if (this.getExpireDate() != other.getExpireDate()) return false
        if (this.getStatus() != other.getStatus()) return false
        if (this.getPassportTitle() != other.getPassportTitle()) return false
        if (this.getCityId() != other.getCityId()) return false
        if (this.getCityName() != other.getCityName()) return false
        if (this.getInfoIds() != other.getInfoIds()) return false
        if (this.getLimitRule() != other.getLimitRule()) return false

        return true
    }

    /**
     * Uses the 31-multiplier chain over the same fields as equals, with 0 standing for a null
     * string and Long.hashCode for the dates.
     */
    override fun hashCode(): Int {
        var result = this.getId()?.hashCode() ?: 0
        result = 31 * result + (this.getPlate()?.hashCode() ?: 0)
        result = 31 * result + this.getVehicleType()
        result = 31 * result + this.getRegisterDate().hashCode()
        result = 31 * result + this.getExpireDate().hashCode()
        result = 31 * result + this.getStatus()
        result = 31 * result + (this.getPassportTitle()?.hashCode() ?: 0)
        result = 31 * result + this.getCityId()
        result = 31 * result + (this.getCityName()?.hashCode() ?: 0)
        result = 31 * result + (this.getInfoIds()?.hashCode() ?: 0)
        result = 31 * result + (this.getLimitRule()?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "BNVehiclePassportInfo(" +
                "id=${getId()}, " +
                "plate=${getPlate()}, " +
                "vehicleType=${getVehicleType()}, " +
                "registerDate=${getRegisterDate()}, " +
                "expireDate=${getExpireDate()}, " +
                "status=${getStatus()}, " +
                "passportTitle=${getPassportTitle()}, " +
                "cityId=${getCityId()}, " +
                "cityName=${getCityName()}, " +
                "infoIds=${getInfoIds()}, " +
                "limitRule=${getLimitRule()})"
    }
}
