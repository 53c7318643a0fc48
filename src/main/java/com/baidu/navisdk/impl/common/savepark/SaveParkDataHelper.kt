/*
 * Turns a JSON string that describes an indoor parking spot into a SaveParkData, then stamps it
 * with the device's current location read in two coordinate types. Missing keys fall back to empty
 * strings or 0. A null or empty input returns a blank SaveParkData with no location set.
 */
package com.baidu.navisdk.impl.common.savepark

import android.text.TextUtils
import com.baidu.mapframework.location.LocationChangeListener
import com.baidu.mapframework.location.LocationManager
import com.baidu.navisdk.api.common.data.destrec.SaveParkData
import com.baidu.navisdk.util.common.LogUtil
import org.json.JSONException
import org.json.JSONObject

object SaveParkDataHelper {
    fun parseSaveParkData(str: String?): SaveParkData {
        val saveParkData = SaveParkData()
        // Only non-empty input is parsed and located; otherwise the default object is returned
        // untouched.
        if (!TextUtils.isEmpty(str)) {
            try {
                val jSONObject = JSONObject(str)
                saveParkData.setIndoorParkingLotUid(jSONObject.optString("indoor_parking_lot_uid", ""))
                saveParkData.setIndoorParkUid(jSONObject.optString("indoor_park_uid", ""))
                saveParkData.setIndoorArea(jSONObject.optString("indoor_area", ""))
                saveParkData.setIndoorParkingLotNum(jSONObject.optString("indoor_parking_lot_num", ""))
                saveParkData.setIndoorLocName(jSONObject.optString("indoor_loc_name", ""))
                saveParkData.setIndoorUserStatus(jSONObject.optInt("indoor_user_status", 0))
                saveParkData.setIndoorLocType(jSONObject.optInt("indoor_loc_type", 0))
                saveParkData.setFloor(jSONObject.optString("floor", ""))
                saveParkData.setBuildingId(jSONObject.optString("building_id", ""))
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            // The location is read twice: once asking for BD09LL coordinates, which go into the
            // bd09ll fields, and once with no coordinate type, which goes into the plain latitude
            // and longitude.
            val curLocation: LocationManager.LocData =
                LocationManager.getInstance().getCurLocation(LocationChangeListener.CoordType.CoordType_BD09LL)
            val defaultCoordLocation: LocationManager.LocData = LocationManager.getInstance().getCurLocation(null)
            saveParkData.setBd09llLatitude(curLocation.latitude)
            saveParkData.setBd09llLongitude(curLocation.longitude)
            saveParkData.setLatitude(defaultCoordLocation.latitude)
            saveParkData.setLongitude(defaultCoordLocation.longitude)
            if (LogUtil.PRO_NAV.isEnabled()) {
                LogUtil.PRO_NAV.e("BNRouteSaveParkDataHelper", "parseSaveParkData: saveParkData = $saveParkData")
            }
        }
        return saveParkData
    }
}
