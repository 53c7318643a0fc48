/*
 * Wraps the WeChat membership endpoints as suspend calls. Each method sends one request through
 * the shared executor and turns the reply into a model with a codec function. Calls that need
 * input build a small JSON object string as the body. The catalog, subscription list and status
 * calls send no body. The class keeps no state besides the executor, so the calls need no set
 * order.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.MembershipSnapshot
import com.telnovel.tesla.model.WeChatMembershipCatalog
import com.telnovel.tesla.model.WeChatMembershipOrder
import com.telnovel.tesla.model.WeChatSubscription
import com.telnovel.tesla.network.MembershipJsonCodec
import com.telnovel.tesla.network.TeslaApiExecutor
import com.telnovel.tesla.network.TeslaEndpoints
import com.telnovel.tesla.network.WeChatMembershipJsonCodec
import org.json.JSONObject

internal class NetworkWeChatMembershipRepository(
    private val client: TeslaApiExecutor,
) {
    suspend fun catalog(): WeChatMembershipCatalog = client.execute(TeslaEndpoints.weChatMembershipProducts).decode(WeChatMembershipJsonCodec::catalog)

    /**
     * The requestId is sent next to the productId in the body. The reply is decoded by the same
     * order codec function that query uses.
     */
    suspend fun create(productId: String, requestId: String): WeChatMembershipOrder =
        client.execute(
            endpoint = TeslaEndpoints.weChatMembershipCreate,
            body = JSONObject()
                .put("productId", productId)
                .put("requestId", requestId)
                .toString(),
        ).decode(
            WeChatMembershipJsonCodec::order,
        )

    suspend fun query(orderNo: String): WeChatMembershipOrder =
        client.execute(
            endpoint = TeslaEndpoints.weChatMembershipQuery,
            body = JSONObject().put("orderNo", orderNo).toString(),
        ).decode(
            WeChatMembershipJsonCodec::order,
        )

    suspend fun subscriptions(): List<WeChatSubscription> = client.execute(TeslaEndpoints.weChatMembershipSubscriptions).decode(WeChatMembershipJsonCodec::subscriptions)

    /**
     * The argument is sent under the key contractCode, and the reply is decoded as a single
     * subscription.
     */
    suspend fun cancel(code: String): WeChatSubscription =
        client.execute(
            endpoint = TeslaEndpoints.weChatMembershipCancel,
            body = JSONObject().put("contractCode", code).toString(),
        ).decode(
            WeChatMembershipJsonCodec::cancellation,
        )

    /**
     * Unlike the other calls, the status comes from a general membership endpoint. It is decoded
     * by MembershipJsonCodec through a lambda rather than a function reference.
     */
    suspend fun membership(): MembershipSnapshot = client.execute(TeslaEndpoints.membershipStatus).decode { MembershipJsonCodec.decode(it) }
}
