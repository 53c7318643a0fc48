package com.telnovel.tesla.app

import android.webkit.WebView

import com.telnovel.tesla.model.SpeedUnitPreference
import com.telnovel.tesla.model.ThemeDataSnapshot

import org.json.JSONObject

internal class WebThemeRuntime(private val webView: WebView) {
    // Defines window.SpeedMeterData once: a frozen snapshot store with subscribe/publish for themes.
    fun installBridge() {
        // The guard makes repeated installs no-ops that keep the snapshot and subscribers. Publish
        // drops snapshots whose schemaVersion isn't 1, then deep-copies through a JSON round trip
        // and freezes the copy so listeners cannot mutate it. A throwing listener is logged and
        // the rest still run. Listeners removed during delivery are skipped.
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
        // The payload is JSON text spliced in as an object literal, so it is not quoted again.
        val payload = snapshot.toWebPayload(speedUnit, accentColor).toString()
        // 0.6213711922 converts kilometres to miles.
        val speed = snapshot.speedKilometersPerHour?.let {
            if (speedUnit == SpeedUnitPreference.MILES_PER_HOUR) it * 0.621_371_192_2 else it
        } ?: 0.0
        // The limit is used only when marked valid, and 0.0 stands in otherwise.
        val speedLimit = snapshot.roadSpeedLimit
            ?.takeIf { it.valid }
            ?.kilometersPerHour
            ?.toDouble()
            ?.let {
                if (speedUnit == SpeedUnitPreference.MILES_PER_HOUR) it * 0.621_371_192_2 else it
            } ?: 0.0
        val navigation = snapshot.preferredNavigation
        // Remaining navigation distance wins only while navigation is active and the value is
        // finite and non-negative, e.g. 2500 m gives 2.5 km. Otherwise the trip distance is used.
        val remainingKilometers = navigation.remainingMeters
            ?.takeIf { navigation.active && it.isFinite() && it >= 0.0 }
            ?.div(1000.0)
            ?: snapshot.tripDistanceKilometers
        val tripDistance = remainingKilometers?.let {
            if (speedUnit == SpeedUnitPreference.MILES_PER_HOUR) it * 0.621_371_192_2 else it
        } ?: 0.0
        // Either receiver may be absent, and each is checked before calling.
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
        webView.evaluateJavascript(
            "if (typeof window.onVisibilityChanged === 'function') window.onVisibilityChanged($visible);",
            null
        )
        // The page is notified first, then the WebView is resumed or paused.
        if (visible) webView.onResume() else webView.onPause()
    }
}
