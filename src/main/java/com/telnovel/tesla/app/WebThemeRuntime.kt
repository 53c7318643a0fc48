/*
 * Feeds vehicle and navigation data into a theme page in a WebView by evaluating JavaScript.
 * installBridge defines window.SpeedMeterData, a store that keeps the latest deep-frozen snapshot
 * and fans it out to subscribers and to window.onThemeData. publish turns a ThemeDataSnapshot into
 * JSON with toWebPayload and hands it to that store. It also calls window.onSpeedData with a flat
 * object whose speed, limit and distance are already converted to the chosen unit. If the bridge
 * is absent when publish runs, only onSpeedData is reached. setVisible tells the page about
 * visibility and pauses or resumes the WebView.
 */
package com.telnovel.tesla.app

import android.webkit.WebView
import com.telnovel.tesla.model.SpeedUnitPreference
import com.telnovel.tesla.model.ThemeDataSnapshot
import org.json.JSONObject
import com.telnovel.tesla.model.PresentationSource

/**
 * Holds only the WebView; every method evaluates script on it, so calls must come from the thread
 * Android requires for WebView access.
 */
internal class WebThemeRuntime(private val webView: WebView) {
    // Defines window.SpeedMeterData once: a frozen snapshot store with subscribe/publish for themes.
    fun installBridge() {
        // The early return keeps the first store and its subscribers if this runs again. Snapshots
        // without schemaVersion 1 are dropped. The JSON round trip copies the data before freezing
        // it. Listeners are iterated over a copy and rechecked, so one removed during delivery is
        // skipped. A throwing listener is logged without stopping the rest, and subscribe replays
        // the current snapshot at once.
        webView.evaluateJavascript(
            """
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
""",
            null
        )
    }

    fun publish(
        snapshot: ThemeDataSnapshot,
        speedUnit: SpeedUnitPreference = SpeedUnitPreference.KILOMETERS_PER_HOUR,
        accentColor: String = "#3E66FF",
        displayMode: String = "instant"
    ) {
        // The JSON text is spliced below as a JavaScript object literal, so the page receives an
        // object, not a string.
        val payload = snapshot.toWebPayload(speedUnit, accentColor).toString()
        // 0.6213711922 converts kilometres to miles.
        val speed = snapshot.speedKilometersPerHour?.let {
            if (speedUnit == SpeedUnitPreference.MILES_PER_HOUR) it * 0.621_371_192_2 else it
        } ?: 0.0
        // A limit marked invalid is reported as 0.0, just like a missing one, so themes cannot
        // tell the two apart here.
        val speedLimit = snapshot.roadSpeedLimit
            ?.takeIf { it.valid }
            ?.kilometersPerHour
            ?.toDouble()
            ?.let {
                if (speedUnit == SpeedUnitPreference.MILES_PER_HOUR) it * 0.621_371_192_2 else it
            } ?: 0.0
        val navigation = snapshot.preferredNavigation
        // Remaining route distance is used only while navigation is active and the value is finite
        // and non-negative. For example, 12,500 m becomes 12.5 km. Otherwise the trip distance is
        // used.
        val remainingKilometers = navigation.remainingMeters
            ?.takeIf { navigation.active && it.isFinite() && it >= 0.0 }
            ?.div(1000.0)
            ?: snapshot.tripDistanceKilometers
        // This becomes totalDistance; 12.5 km in miles is about 7.77.
        val tripDistance = remainingKilometers?.let {
            if (speedUnit == SpeedUnitPreference.MILES_PER_HOUR) it * 0.621_371_192_2 else it
        } ?: 0.0
        // The store is fed first, then the flat callback. `payload.acceleration || 0` turns a JSON
        // null into 0. JSONObject.quote makes displayMode a valid JavaScript string literal even
        // if it contains quotes.
        webView.evaluateJavascript(
            """
            (function(payload) {
              if (window.SpeedMeterData && typeof window.SpeedMeterData.publish === 'function') {
                window.SpeedMeterData.publish(payload);
              }
              if (typeof window.onSpeedData === 'function') {
                window.onSpeedData({
                  speed: $speed,
                  acceleration: payload.acceleration || 0,
                  speedLimit: $speedLimit,
                  accentColor: payload.accentColor,
                  totalDistance: $tripDistance,
                  displayMode: ${JSONObject.quote(displayMode)}
                });
              }
            })($payload);
            """.trimIndent(),
            null
        )
    }

    fun setVisible(visible: Boolean) {
        // The page callback is queued before the WebView's onPause or onResume lifecycle call.
        webView.evaluateJavascript(
            "if (typeof window.onVisibilityChanged === 'function') window.onVisibilityChanged($visible);",
            null
        )
        if (visible) webView.onResume() else webView.onPause()
    }
}

/**
 * Same bridge source that installBridge evaluates, wrapped in blank lines. Whichever copy runs
 * first defines SpeedMeterData, and the existence check makes the other a no-op.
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

/**
 * Same factor that publish writes inline.
 */
private const val KilometersToMiles = 0.6213711922

/**
 * Returns null when there is no interval speed. updatedAt becomes fractional epoch seconds, so
 * 1,234 ms becomes 1.234. A missing average is kept as JSON null.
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
  // The bridge's publish ignores any snapshot whose schemaVersion is not exactly 1, so this must
  // match the script.
  put("schemaVersion", 1)
  // The enum name is lowercased, so DEMO is sent as "demo".
  put("presentationSource", presentationSource.name.lowercase())
  put("vehicleDataAvailable", vehicleDataAvailable)
  put("vehicleBluetoothConnected", vehicleBluetoothConnected)
  put("vehicleBluetoothConnecting", vehicleBluetoothConnecting)
  // putNullable keeps the key with JSON null, so themes see the same set of keys whether or not
  // data is present.
  putNullable("speedKilometersPerHour", speedKilometersPerHour)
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
  // Altitude here and the sun fields further down are written as fixed null or false values.
  putNullable("altitudeMeters", null)
  put("demoData", presentationSource == PresentationSource.DEMO)
  put("demo", JSONObject())
  put("drivingMode", if (navigationActive) "navigation" else "cruise")
  // Waiting takes precedence: if both waiting and active are true, the phase is "waiting".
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
  // A map maneuver, when present, replaces the plain maneuver.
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
  // Only MILES_PER_HOUR selects "mph"/"mi"; every other preference falls back to metric labels.
  put("speedUnit", if (speedUnit == SpeedUnitPreference.MILES_PER_HOUR) "mph" else "km/h")
  put("distanceUnit", if (speedUnit == SpeedUnitPreference.MILES_PER_HOUR) "mi" else "km")
  put("accentColor", accentColor)
}

/**
 * org.json's put removes the key when given null, so null is mapped to JSONObject.NULL. The
 * receiver is returned for chaining.
 */
private fun JSONObject.putNullable(name: String, value: Any?): JSONObject =
  put(name, value ?: JSONObject.NULL)
