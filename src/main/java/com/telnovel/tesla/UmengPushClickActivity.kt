/*
 * Handles a tapped push notification. It parses the message body JSON into a UMessage and hands it
 * to UmengPushRuntime.openMessage. A missing or malformed body gives no message, and the activity
 * finishes either way.
 */
package com.telnovel.tesla

import android.content.Intent
import com.umeng.message.UmengNotifyClickActivity
import com.umeng.message.entity.UMessage
import com.telnovel.tesla.app.UmengPushRuntime
import org.android.agoo.common.AgooConstants
import org.json.JSONObject

class UmengPushClickActivity : UmengNotifyClickActivity() {
    override fun onMessage(intent: Intent) {
        val message = runCatching { UMessage(JSONObject(intent.getStringExtra(AgooConstants.MESSAGE_BODY).orEmpty())) }.getOrNull()
        message?.let { UmengPushRuntime.openMessage(this, it) }
        finish()
    }
}
