package com.telnovel.tesla

import com.umeng.message.UmengNotifyClickActivity
import com.umeng.message.entity.UMessage
import com.telnovel.tesla.app.UmengPushRuntime

class UmengPushClickActivity : UmengNotifyClickActivity() {
    override fun onMessage(message: UMessage) {
        UmengPushRuntime.openMessage(this, message)
        // Ends this activity as soon as the message is handed off.
        finish()
    }
}
