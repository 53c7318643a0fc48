// Stand-in for the Baidu navigation SDK's saved parking record.
package com.baidu.navisdk.api.common.data.destrec

class SaveParkData {
    private val values = LinkedHashMap<String, Any?>()
    fun setIndoorParkingLotUid(v: String) { values["indoorParkingLotUid"] = v }
    fun setIndoorParkUid(v: String) { values["indoorParkUid"] = v }
    fun setIndoorArea(v: String) { values["indoorArea"] = v }
    fun setIndoorParkingLotNum(v: String) { values["indoorParkingLotNum"] = v }
    fun setIndoorLocName(v: String) { values["indoorLocName"] = v }
    fun setIndoorUserStatus(v: Int) { values["indoorUserStatus"] = v }
    fun setIndoorLocType(v: Int) { values["indoorLocType"] = v }
    fun setFloor(v: String) { values["floor"] = v }
    fun setBuildingId(v: String) { values["buildingId"] = v }
    fun setBd09llLatitude(v: Double) { values["bd09llLatitude"] = v }
    fun setBd09llLongitude(v: Double) { values["bd09llLongitude"] = v }
    fun setLatitude(v: Double) { values["latitude"] = v }
    fun setLongitude(v: Double) { values["longitude"] = v }
    override fun toString() = "SaveParkData$values"
}
