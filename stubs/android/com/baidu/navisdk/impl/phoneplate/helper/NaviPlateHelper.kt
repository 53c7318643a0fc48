// Stand-in for the Baidu navigation SDK's plate helper: passport lists, passport-id comparison, new-energy plates.
package com.baidu.navisdk.impl.phoneplate.helper

import com.baidu.navisdk.api.plate.data.BNCarPlateInfo
import com.baidu.navisdk.api.plate.data.BNMotorPlateInfo
import com.baidu.navisdk.api.plate.data.TruckPlateInfo
import com.baidu.navisdk.api.plate.data.VehiclePassportInfo
import com.baidu.navisdk.impl.phoneplate.data.VehiclePassportInfoImpl

object PlateHelper {
    private fun ids(passportIds: String) = passportIds.split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet()
    private fun isNewEnergyPlate(plate: String) = plate.length == 8

    fun parsePlateList(fullPlate: String, vehicleType: Int, subVehicleType: Int): ArrayList<VehiclePassportInfo> =
        fullPlate.split(',').filter { it.isNotBlank() }.mapTo(ArrayList()) { plate ->
            VehiclePassportInfoImpl().apply { setPlate(plate.trim()); setVehicleType(vehicleType) }
        }
    fun buildPassportList(fullPlate: String, vehicleType: Int, subVehicleType: Int) = parsePlateList(fullPlate, vehicleType, subVehicleType)
    fun passportIdsHashCode(passportIds: String) = ids(passportIds).hashCode()
    fun isPassportIdsDiff(a: String, b: String) = ids(a) != ids(b)
    fun isPassportIdsDifferent(a: String, b: String) = isPassportIdsDiff(a, b)
    fun isNewEnergyCar(info: BNCarPlateInfo) = isNewEnergyPlate(info.fullPlate)
    fun isNewEnergyMotor(info: BNMotorPlateInfo) = isNewEnergyPlate(info.fullPlate)
    fun isNewEnergy(info: TruckPlateInfo) = isNewEnergyPlate(info.getFullPlate())
}
