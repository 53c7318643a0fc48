package com.telnovel.tesla.app

import com.telnovel.tesla.model.PresentationSource
import com.telnovel.tesla.model.SpeedUnitPreference
import com.telnovel.tesla.model.ThemeDataSnapshot

import org.json.JSONObject

/**
 * Installed once per page: a second injection returns early because SpeedMeterData already exists.
 * publish ignores anything whose schemaVersion is not 1. It stores a deep-frozen JSON copy, so
 * listeners can neither change the shared snapshot nor see later changes to the caller's object.
 * It walks a copy of the listener set and skips listeners unsubscribed mid-delivery. A throwing
 * listener is logged and the rest still run. New subscribers get the current snapshot at once.
 */
const val ThemeDataBridgeScript = """
(function(root){
  'use strict';
  if(root.SpeedMeterData)return;
  var current=null;
  var listeners=new Set();
  function freeze(value){
    if(value&&typeof value==='object'&&!Object.isFrozen(value)){
      Object.keys(value).forEach(function(key){freeze(value[key]);});
      Object.freeze(value);
    }
    return value;
  }
  function deliver(listener,value){
    try{listener(value);}catch(error){if(root.console)root.console.error('Theme data listener failed',error);}
  }
  root.SpeedMeterData=Object.freeze({
    getSnapshot:function(){return current;},
    subscribe:function(listener){
      if(typeof listener!=='function')throw new TypeError('A theme data listener is required');
      listeners.add(listener);
      if(current)deliver(listener,current);
      return function(){listeners.delete(listener);};
    },
    publish:function(snapshot){
      if(!snapshot||snapshot.schemaVersion!==1)return;
      current=freeze(JSON.parse(JSON.stringify(snapshot)));
      Array.from(listeners).forEach(function(listener){if(listeners.has(listener))deliver(listener,current);});
      if(typeof root.onThemeData==='function')deliver(root.onThemeData,current);
    }
  });
})(window);
"""

private const val KilometersToMiles = 0.6213711922

/**
 * Null when there is no interval speed. A missing average becomes JSON null rather than dropping
 * the key.
 */
fun ThemeDataSnapshot.intervalSpeedWebPayload(): JSONObject? =
  intervalSpeed?.let { interval ->
    JSONObject()
      .put("valid", interval.valid)
      .put("source", interval.source)
      .put("kilometersPerHour", interval.kilometersPerHour)
      .put("updatedAtEpoch", interval.updatedAt.toEpochMilli() / 1_000.0)
      .put("averageKilometersPerHour", interval.averageKilometersPerHour ?: JSONObject.NULL)
      .put("remainingMeters", interval.remainingMeters)
  }

internal fun ThemeDataSnapshot.toWebPayload(
  speedUnit: SpeedUnitPreference,
  accentColor: String,
): JSONObject = JSONObject().apply {
  // Must stay 1, because the bridge's publish silently discards any other value.
  put("schemaVersion", 1)
  put("presentationSource", presentationSource.name.lowercase())
  put("vehicleDataAvailable", vehicleDataAvailable)
  put("vehicleBluetoothConnected", vehicleBluetoothConnected)
  put("vehicleBluetoothConnecting", vehicleBluetoothConnecting)
  putNullable("speedKilometersPerHour", speedKilometersPerHour)
  // These times go out as fractional epoch seconds, so 1_700_000_000_250 ms becomes 1700000000.25.
  // The road limit and weather times below use epochSecond, which truncates to whole seconds.
  putNullable("speedUpdatedAtEpoch", speedUpdatedAt?.toEpochMilli()?.div(1_000.0))
  putNullable("acceleration", accelerationMetersPerSecondSquared)
  putNullable(
    "roadSpeedLimit",
    roadSpeedLimit?.let { limit ->
      JSONObject()
        .putNullable("kilometersPerHour", limit.kilometersPerHour)
        .put("source", limit.source)
        .put("valid", limit.valid)
        .putNullable("updatedAtEpoch", limit.updatedAt?.epochSecond)
    },
  )
  putNullable("intervalSpeed", this@toWebPayload.intervalSpeedWebPayload())
  putNullable("batteryPercent", batteryPercent)
  putNullable("rangeKilometers", rangeKilometers)
  putNullable("gear", gear)
  putNullable("powerKilowatts", powerKilowatts)
  putNullable("vehicleDriveUpdatedAtEpoch", vehicleDriveUpdatedAt?.toEpochMilli()?.div(1_000.0))
  putNullable("tripDistanceKilometers", tripDistanceKilometers)
  putNullable("tripDurationSeconds", tripDurationSeconds)
  putNullable("altitudeMeters", null)
  put("demoData", presentationSource == PresentationSource.DEMO)
  put("demo", JSONObject())
  put("drivingMode", if (navigationActive) "navigation" else "cruise")
  // Waiting for fresh GPS is reported even when navigation is also active.
  put("navigationPhase", if (navigationWaitingForFreshGps) "waiting" else if (navigationActive) "active" else "inactive")
  putNullable("insideTemperatureCelsius", insideTemperatureCelsius)
  putNullable("outsideTemperatureCelsius", weather?.temperatureCelsius)
  put(
    "vehicleNavigation",
    JSONObject().apply {
      put("active", vehicleNavigation.active)
      put("source", vehicleNavigation.source)
      put("destination", vehicleNavigation.destination)
      putNullable("remainingMeters", vehicleNavigation.remainingMeters)
      putNullable("remainingSeconds", vehicleNavigation.remainingSeconds)
      putNullable("arrivalEpoch", vehicleNavigation.arrivalAt?.toEpochMilli()?.div(1_000.0))
      putNullable("arrivalBatteryPercent", vehicleNavigation.arrivalBatteryPercent)
      putNullable("progress", vehicleNavigation.progress)
    },
  )
  put(
    "phoneNavigation",
    JSONObject().apply {
      put("active", phoneNavigation.active)
      put("source", phoneNavigation.source)
      put("destination", phoneNavigation.destination)
      putNullable("remainingMeters", phoneNavigation.remainingMeters)
      putNullable("remainingSeconds", phoneNavigation.remainingSeconds)
      putNullable("arrivalEpoch", phoneNavigation.arrivalAt?.toEpochMilli()?.div(1_000.0))
      putNullable("arrivalBatteryPercent", phoneNavigation.arrivalBatteryPercent)
      putNullable("progress", phoneNavigation.progress)
    },
  )
  put("navigationActive", navigationActive)
  put("navigationWaitingForFreshGPS", navigationWaitingForFreshGps)
  putNullable("latitude", currentLocation?.latitude)
  putNullable("longitude", currentLocation?.longitude)
  // mapManeuver takes precedence, and maneuver is used only when it is null.
  val effectiveManeuver = mapManeuver ?: maneuver
  putNullable(
    "maneuver",
    effectiveManeuver?.let { maneuver ->
      JSONObject()
        .put("type", maneuver.type)
        .put("meters", maneuver.remainingMeters)
        .put("distanceText", navigationManeuverDistanceText(maneuver.remainingMeters, speedUnit))
        .put("instruction", maneuver.instruction)
        .putNullable("roadName", maneuver.roadName)
        .putNullable("index", maneuver.stepIndex)
        .putNullable("source", maneuver.source)
        .putNullable(
          "artwork",
          maneuver.artwork?.let { artwork ->
            JSONObject()
              .putNullable("assetName", artwork.assetName)
              .put("fallbackAssetName", artwork.fallbackAssetName)
          },
        )
    },
  )
  putNullable("leftTurnSignalActive", leftTurnSignalActive)
  putNullable("rightTurnSignalActive", rightTurnSignalActive)
  putNullable(
    "media",
    media?.let { media ->
      JSONObject()
        .put("title", media.displayTitle)
        .put("subtitle", media.displayArtist)
        .put("playing", media.playing)
        .putNullable("currentLyric", media.currentLyric)
        .put("titleIsLyric", media.titleIsLyric)
        .put("artworkURL", media.artworkUrl.orEmpty())
    },
  )
  putNullable(
    "weather",
    weather?.let { weather ->
      JSONObject()
        .putNullable("temperatureCelsius", weather.temperatureCelsius)
        .putNullable("conditionCode", weather.conditionCode)
        .putNullable("updatedAtEpoch", weather.updatedAt?.epochSecond)
    },
  )
  put("timestamp", clock.toEpochMilli() / 1_000.0)
  putNullable("sunriseEpoch", null)
  putNullable("sunsetEpoch", null)
  putNullable("sunTimeZoneIdentifier", null)
  put("isNight", false)
  putNullable("nextSunsetEpoch", null)
  // Every preference other than MILES_PER_HOUR falls back to km/h and km.
  put("speedUnit", if (speedUnit == SpeedUnitPreference.MILES_PER_HOUR) "mph" else "km/h")
  put("distanceUnit", if (speedUnit == SpeedUnitPreference.MILES_PER_HOUR) "mi" else "km")
  put("accentColor", accentColor)
}

/**
 * org.json removes the key when put receives null. Mapping null to JSONObject.NULL keeps every key
 * present with a JSON null, so the page always sees the same shape.
 */
private fun JSONObject.putNullable(name: String, value: Any?): JSONObject =
  put(name, value ?: JSONObject.NULL)
