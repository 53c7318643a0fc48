// Stand-in for the Baidu navigation SDK's vehicle plate interfaces (car, motorcycle, truck).
package com.baidu.navisdk.api.plate.data

private fun platePa(fullPlate: String) = fullPlate.take(1)
private fun plateNumber(fullPlate: String) = fullPlate.drop(1)

interface BNCarPlateInfo {
    var fullPlate: String
    var etc: Int
    var icon: String
    var subVehicleType: Int
    var passportIds: String
    var brandId: Int
    var etcClass: Int
    var etcColor: Int
    var brand: String
    var brandModel: String
    var brandName: String
    var pickUp: Int
    var newEnergyTag: Int
    var newEnergyExt: String
    var chargingPrefer: ChargingPrefer
    var powerType: Int
    var areaPlate: String?
    val plateNumber: String get() = plateNumber(fullPlate)
    val plateList: ArrayList<VehiclePassportInfo>
    val vehicleType: Int get() = 1
    val platePa: String get() = platePa(fullPlate)
    fun findPlateInfo(plate: String): VehiclePassportInfo

    interface ChargingPrefer {
        var mileage: Int
        var chargeStart: Int
        var chargeEnd: Int
        val chargePrefer: Int
        var pileList: ArrayList<Int>
        var brandPile: String?
        var pilePrefers: Int
        var pileBrandPrefers: String
        var realMileage: Int
        val chargeInterval: Int
        var restMileage: Int
    }
}

interface BNMotorPlateInfo {
    var fullPlate: String
    var etc: Int
    var icon: String
    var subVehicleType: Int
    var passportIds: String
    var powerType: Int
    var plateType: Int
    var displacement: String?
    val plateNumber: String get() = plateNumber(fullPlate)
    val vehicleType: Int get() = 3
    val platePa: String get() = platePa(fullPlate)
    val plateList: ArrayList<VehiclePassportInfo>
    fun findPlateInfo(plate: String): VehiclePassportInfo
}

interface TruckPlateInfo {
    fun getFullPlate(): String
    fun setFullPlate(value: String)
    fun getPlatePA(): String = platePa(getFullPlate())
    fun getPlateNumber(): String = plateNumber(getFullPlate())
    fun getVehicleType(): Int = 2
    fun getEtc(): Int
    fun setEtc(value: Int)
    fun getIcon(): String
    fun getSubVehicleType(): Int
    fun setSubVehicleType(value: Int)
    fun getPassportIds(): String
    fun setPassportIds(value: String)
    fun getTruckType(): Int
    fun setTruckType(value: Int)
    fun getEmisLimit(): Int
    fun setEmisLimit(value: Int)
    fun getPowerType(): Int
    fun setPowerType(value: Int)
    fun getPlateType(): Int
    fun setPlateType(value: Int)
    fun getWeight(): Float
    fun setWeight(value: Float)
    fun getLength(): Float
    fun setLength(value: Float)
    fun getWidth(): Float
    fun setWidth(value: Float)
    fun getTall(): Float
    fun setTall(value: Float)
    fun getAxlesWeight(): Float
    fun setAxlesWeight(value: Float)
    fun getAxlesNumber(): Int
    fun setAxlesNumber(value: Int)
    fun getLoadWeight(): Float
    fun setLoadWeight(value: Float)
    fun getOilCost(): String
    fun setOilCost(value: String)
    fun getTempTall(): Float
    fun getTempWeight(): Float
    fun getFuncOn(): Int
    fun getFuncOnValue(): Int
    fun setFuncOnValue(value: Int)
    fun getPassportIdsValue(): String
    fun setTrunkExt(value: String)
    fun isPassAllowed(): Boolean
    fun setPassAllowed(value: Boolean)
    fun isLimitAllowed(): Boolean
    fun setLimitAllowed(value: Boolean)
    fun getPileList(): ArrayList<VehiclePassportInfo>
    fun findPileById(id: String?): VehiclePassportInfo
}
