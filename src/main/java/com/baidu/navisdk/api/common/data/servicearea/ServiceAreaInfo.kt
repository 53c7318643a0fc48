/*
 * Holds one service area along a route: its location, which route segment it binds to, a fuel or
 * charging subtype, display info for grouped fuel stations and energy replenishment, distance and
 * a bubble description. Every field is mutable and starts at null, 0 or 1000, so callers fill them
 * one by one after construction. toString prints all fields and shows "Not Set" for null strings
 * and nested objects. NeShowInfo writes its own value equality, while BubbleInfo and OidShowInfo
 * get equality from being data classes.
 */
package com.baidu.navisdk.api.common.data.servicearea

class ServiceAreaInfo {
    /**
     * Null until assigned; toString then prints "Not Set" rather than a coordinate.
     */
    var loc : Coordinate ?= null  //(回调类型 1)

    var bindLinkIndex = 0 //对应路线上的第几段索引
    var serviceSubType = 0 //businessType: 1.油站 2.点充电 3.换电
    var inSwid //in_swid
            : String? = null
    var oidShowInfo //OID油站聚合展示信息
            : OidShowInfo? = null
    var neShowInfo //补能聚合展示信息
            : NeShowInfo? = null
    var distance //与我的距离
            = 0
    var neServiceArea //1 已进入补能区
            = 0
    var bubbleInfo: BubbleInfo? = null

    /**
     * trimIndent strips the shared leading indent from every line. Nested objects print through
     * their own toString, so a set loc reads like "x: 1.0, y: 2.0, z: 0.0".
     */
    override fun toString(): String {
        return """
            Name: ${name ?: "Not Set"}
            Status: $status
            ServiceUid: ${serviceUid ?: "Not Set"}
            BindLinkIndex: $bindLinkIndex
            ServiceSubType: $serviceSubType
            InSwid: ${inSwid ?: "Not Set"}
            UsageRateTitle: ${usageRateTitle ?: "Not Set"}
            OidWaitTime: $oidWaitTime
            OidWaitTimeTitle: ${oidWaitTimeTitle ?: "Not Set"}
            NeWaitTime: $neWaitTime
            NeWaitTimeTitle: ${neWaitTimeTitle ?: "Not Set"}
            ServiceExtTitle: ${serviceExtTitle ?: "Not Set"}
            SpecialTag: ${specialTag ?: "Not Set"}
            UserType: $userType
            DynamicTitle: ${dynamicTitle ?: "Not Set"}
            DynamicTitleStatus: $dynamicTitleStatus
            OidShowInfo: ${oidShowInfo?.toString() ?: "Not Set"}
            NeShowInfo: ${neShowInfo?.toString() ?: "Not Set"}
            Distance: $distance
            NeServiceArea: $neServiceArea
            Loc: ${loc?.toString() ?: "Not Set"}
            BubbleInfo: ${bubbleInfo?.toString() ?: "Not Set"}
        """.trimIndent()
    }


    var name: String ?= null //城市名称
    var status :Int = 0//城市状态
    var serviceUid: String ?= null //ServiceUid
    var usageRateTitle: String ?= null
    var oidWaitTime :Int = 0//OID等待时间
    var oidWaitTimeTitle: String ?= null
    var neWaitTime :Int = 0 //补能等待时间
    var neWaitTimeTitle: String ?= null
    var serviceExtTitle: String ?= null //车主扩展字段
    var specialTag: String ?= null //特殊标签文字，类似"桩少车多"
    var userType :Int = 0//是否是认证用户 1-认证用户 0-非认证用户
    var dynamicTitle: String ?= null //动态标签
    /**
     * Starts at 1000, unlike the other Int fields, which start at 0.
     */
    var dynamicTitleStatus: Int = 1000
    /**
     * Takes no constructor arguments; all three axes start at 0.0 and are set afterwards.
     */
    class Coordinate() {
        var x: Double = 0.0
        var y: Double = 0.0
        var z: Double = 0.0

        /**
         * Only x and y are checked, and both must be strictly positive; z is ignored. A new
         * Coordinate (0, 0, 0) is invalid, and so is (1.0, 0.0, 5.0).
         */
        fun isValid(): Boolean {
            return x > 0 && y > 0
        }

        override fun toString(): String {
            return "x: $x, y: $y, z: $z"
        }
    }

    /**
     * As a data class, its equals, hashCode, toString and copy cover all six constructor
     * properties.
     */
    data class BubbleInfo(
        var patternId: Int = 0,
        var serviceName: String  ?= null, //所属服务，相当于NE5中 inSwid
        var iconId: Int = 0,
        var textType: Int = 0,
        var mainText: String  ?= null,
        var subText: String  ?= null,
    )

    /**
     * OID油站聚合展示信息：
     */
    data class OidShowInfo(
        var oidNum : String  ?= null, //补能油站扫码加油电量
        var brand : String  ?= null, //补能油站扫码加油品牌
        var oidPrice : String  ?= null, //补能油站扫码加油电价
    )

    /**
     * A plain class rather than a data class, so value equality and hashing are written out below.
     */
    class NeShowInfo(
        var allTotalNum: Int = 0,
        var allFreeNum: Int = 0,
        var allFreeTitle: String  ?= null,
        var fastTotalNum: Int = 0,
        var fastFreeNum: Int = 0,
        var fastFreeTitle: String  ?= null,
        var slowTotalNum: Int = 0,
        var slowFreeNum: Int = 0,
        var slowFreeTitle: String  ?= null,
        var brand: String  ?= null, //品牌
        var chargeFee: String  ?= null //补能站内充电价格
    ) {
        /**
         * Compares the eleven properties in declaration order and returns false at the first
         * mismatch. Nullable strings compare with ==, so two nulls count as equal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is NeShowInfo) return false
            if (allTotalNum != other.allTotalNum) return false
            if (allFreeNum != other.allFreeNum) return false
            if (allFreeTitle != other.allFreeTitle) return false
            if (fastTotalNum != other.fastTotalNum) return false
            if (fastFreeNum != other.fastFreeNum) return false
            if (fastFreeTitle != other.fastFreeTitle) return false
            if (slowTotalNum != other.slowTotalNum) return false
            if (slowFreeNum != other.slowFreeNum) return false
            if (slowFreeTitle != other.slowFreeTitle) return false
            if (brand != other.brand) return false
            return chargeFee == other.chargeFee
        }

        /**
         * Folds the same eleven properties as equals with a multiplier of 31, so equal objects
         * hash alike. A null string adds 0, and overflow wraps silently. With all defaults every
         * term is 0, so the result is 0.
         */
        override fun hashCode(): Int {
            var result = allTotalNum.hashCode()
            result = 31 * result + allFreeNum.hashCode()
            result = 31 * result + (allFreeTitle?.hashCode() ?: 0)
            result = 31 * result + fastTotalNum.hashCode()
            result = 31 * result + fastFreeNum.hashCode()
            result = 31 * result + (fastFreeTitle?.hashCode() ?: 0)
            result = 31 * result + slowTotalNum.hashCode()
            result = 31 * result + slowFreeNum.hashCode()
            result = 31 * result + (slowFreeTitle?.hashCode() ?: 0)
            result = 31 * result + (brand?.hashCode() ?: 0)
            result = 31 * result + (chargeFee?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "NEShowInfo(allTotalNum=$allTotalNum, allFreeNum=$allFreeNum, allFreeTitle=$allFreeTitle, fastTotalNum=$fastTotalNum, fastFreeNum=$fastFreeNum, fastFreeTitle=$fastFreeTitle, slowTotalNum=$slowTotalNum, slowFreeNum=$slowFreeNum, slowFreeTitle=$slowFreeTitle, brand=$brand, chargeFee=$chargeFee)"
        }


    }
}
