/*
 * Routes WeChat payment callbacks to the membership runtime: each intent, whether at creation or
 * on reuse, goes to a WeChat API built with the runtime's callback app id. The activity finishes
 * after any request or response, an unhandled intent, an error or a blank app id.
 */
package com.telnovel.tesla.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.telnovel.tesla.app.WeChatMembershipRuntime

class WXPayEntryActivity : Activity(), IWXAPIEventHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handle(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of the activity's intent return this newest
        // callback.
        setIntent(intent)
        handle(intent)
    }

    private fun handle(value: Intent) {
        val appId = WeChatMembershipRuntime.get(this).callbackAppId
        if (appId.isNullOrBlank()) {
            finish()
            return
        }
        val api = WXAPIFactory.createWXAPI(this, appId, true)
        try {
            if (!api.handleIntent(value, this)) finish()
        } catch (_: Exception) {
            finish()
        } finally {
            // Runs in finally so the API is detached whether handling succeeds, returns false or
            // throws.
            api.detach()
        }
    }

    override fun onReq(req: BaseReq) = finish()

    override fun onResp(resp: BaseResp) {
        // Only payment responses notify the runtime; other response types just finish.
        if (resp.type == ConstantsAPI.COMMAND_PAY_BY_WX) WeChatMembershipRuntime.get(this).paymentReturned()
        finish()
    }
}
