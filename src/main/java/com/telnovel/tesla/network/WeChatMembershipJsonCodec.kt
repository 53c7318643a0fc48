/*
 * Decodes WeChat membership responses: the product catalog, a payment order, a subscription list
 * and a cancellation result. Each public function runs its body through decodeObject and reports
 * malformed input through fail with a reason and a JSON path. The order, list and cancellation
 * decoders share toSubscription, so subscription rules are the same wherever one appears.
 */
package com.telnovel.tesla.network

import com.telnovel.tesla.model.MembershipPlan
import com.telnovel.tesla.model.MembershipProduct
import com.telnovel.tesla.model.WeChatMembershipCatalog
import com.telnovel.tesla.model.WeChatMembershipOrder
import com.telnovel.tesla.model.WeChatPaymentParameters
import com.telnovel.tesla.model.WeChatSubscription
import java.math.BigDecimal
import org.json.JSONObject

object WeChatMembershipJsonCodec {

    /**
     * Products are parsed and checked one by one first, and the catalog-level checks then run on
     * the finished list, so a bad product is reported first.
     */
    fun catalog(json: String): JsonDecodeResult<WeChatMembershipCatalog> = decodeObject(json) { root ->
        val available = root.requiredBoolean("available")
        val appId = root.nullableString("appId")
        val productsArray = root.arrayOrEmpty("products")
        val products = buildList {
            for (idx in 0 until productsArray.length()) {
                val productObj = productsArray.opt(idx) as? JSONObject
                    ?: fail(JsonDecodeReason.INVALID_FIELD_TYPE, "$.products[$idx]")
                // Only year, month and lifetime are accepted; any other kind is an unknown enum
                // value at that product's kind path.
                val kindRaw = productObj.requiredString("kind")
                val plan = when (kindRaw) {
                    "year" -> MembershipPlan.YEAR
                    "month" -> MembershipPlan.MONTH
                    "lifetime" -> MembershipPlan.LIFETIME
                    else -> fail(JsonDecodeReason.UNKNOWN_ENUM_VALUE, "$.products[$idx].kind")
                }
                val amount = productObj.requiredInt("amount")
                val autoRenew = productObj.requiredBoolean("autoRenew")
                // A product must cost a positive amount in CNY, and a lifetime plan may not
                // auto-renew; failures point at the product's index.
                if (amount <= 0 || productObj.requiredString("currency") != "CNY" || plan == MembershipPlan.LIFETIME && autoRenew) {
                    fail(JsonDecodeReason.INVALID_FIELD_VALUE, "$.products[$idx]")
                }
                // amount is in hundredths of a yuan: 1990 moves two places left to 19.90 and
                // prints as ¥19.90, and 5 prints as ¥0.05.
                add(
                    MembershipProduct(
                        plan = plan,
                        productId = productObj.requiredString("id"),
                        localizedPrice = "¥${BigDecimal(amount).movePointLeft(2).setScale(2).toPlainString()}",
                        autoRenew = autoRenew,
                    )
                )
            }
        }
        if (available) {
            // Only an available catalog needs an appId of wx plus 8 to 30 letters or digits and at
            // least one product.
            if (appId == null || !appId.matches(Regex("^wx[a-zA-Z0-9]{8,30}$")) || products.isEmpty()) {
                fail(JsonDecodeReason.INVALID_FIELD_VALUE, "$.products")
            }
        }
        // Both product ids and plans must be unique, so with three accepted kinds a catalog holds
        // at most three products.
        if (products.map { it.productId }.distinct().size != products.size ||
            products.map { it.plan }.distinct().size != products.size
        ) {
            fail(JsonDecodeReason.INVALID_FIELD_VALUE, "$.products")
        }
        // When present, the field must list distinct strings that each name a parsed product, and
        // it must be non-empty exactly when available is true.
        val availableProductIds = if (root.has("availableProductIds")) {
            val availablePlansArray = root.requiredArray("availableProductIds")
            val plans = buildList {
                for (idx in 0 until availablePlansArray.length()) {
                    val plan = availablePlansArray.opt(idx) as? String
                        ?: fail(JsonDecodeReason.INVALID_FIELD_TYPE, "$.availableProductIds[$idx]")
                    add(plan)
                }
            }
            if (plans.distinct().size != plans.size || plans.any { products.none { product -> product.productId == it } } ||
                available != plans.isNotEmpty()
            ) {
                fail(JsonDecodeReason.INVALID_FIELD_VALUE, "$.availableProductIds")
            }
            plans.toSet()
        } else if (available) {
            products.map { it.productId }.toSet()
        } else {
            emptySet()
        }
        WeChatMembershipCatalog(
            available = available,
            appId = appId,
            reason = root.nullableString("reason"),
            products = products,
            availableProductIds = availableProductIds,
        )
    }

    /**
     * The order number must be SW plus 30 lowercase hex digits and the status one of five known
     * values before the optional payment and subscription are read.
     */
    fun order(json: String): JsonDecodeResult<WeChatMembershipOrder> = decodeObject(json) { root ->
        val orderNo = root.requiredString("orderNo")
        if (!orderNo.matches(Regex("^SW[0-9a-f]{30}$"))) fail(JsonDecodeReason.INVALID_FIELD_VALUE, "$.orderNo")
        val status = root.requiredString("status")
        if (status !in setOf("NOTPAY", "SUBMITTING", "PROCESSING", "SUCCESS", "CLOSED")) {
            fail(JsonDecodeReason.UNKNOWN_ENUM_VALUE, "$.status")
        }
        // Payment is read only when the key exists with a non-null value, as is subscription
        // below.
        val payment = if (root.has("payment") && !root.isNull("payment")) {
            val paymentObj = root.requiredObject("payment")
            // Besides each field's own pattern, the package must be Sign=WXPay and the embedded
            // orderNo must equal the top-level one; any mismatch fails at $.payment.
            if (
                paymentObj.requiredString("package") != "Sign=WXPay" ||
                paymentObj.requiredString("orderNo") != orderNo ||
                !paymentObj.requiredString("appid").matches(Regex("^wx[a-zA-Z0-9]{8,30}$")) ||
                !paymentObj.requiredString("partnerid").matches(Regex("^[0-9]{6,32}$")) ||
                !paymentObj.requiredString("prepayid").matches(Regex("^[a-zA-Z0-9_-]{1,128}$")) ||
                !paymentObj.requiredString("noncestr").matches(Regex("^[a-zA-Z0-9]{1,32}$")) ||
                !paymentObj.requiredString("timestamp").matches(Regex("^[0-9]{10,11}$")) ||
                !paymentObj.requiredString("sign").matches(Regex("^[A-Fa-f0-9]{32}$"))
            ) {
                fail(JsonDecodeReason.INVALID_FIELD_VALUE, "$.payment")
            }
            WeChatPaymentParameters(
                appId = paymentObj.requiredString("appid"),
                partnerId = paymentObj.requiredString("partnerid"),
                prepayId = paymentObj.requiredString("prepayid"),
                nonce = paymentObj.requiredString("noncestr"),
                timestamp = paymentObj.requiredString("timestamp"),
                signature = paymentObj.requiredString("sign"),
            )
        } else {
            null
        }
        val subscription = if (root.has("subscription") && !root.isNull("subscription")) {
            root.requiredObject("subscription").toSubscription()
        } else {
            null
        }
        WeChatMembershipOrder(orderNo, status, payment, subscription)
    }

    /**
     * A missing subscriptions array yields an empty list; a non-object element fails at
     * $.subscriptions without an index.
     */
    fun subscriptions(json: String): JsonDecodeResult<List<WeChatSubscription>> = decodeObject(json) { root ->
        val array = root.arrayOrEmpty("subscriptions")
        buildList {
            for (idx in 0 until array.length()) {
                val obj = array.opt(idx) as? JSONObject
                    ?: fail(JsonDecodeReason.INVALID_FIELD_TYPE, "$.subscriptions")
                add(obj.toSubscription())
            }
        }
    }

    fun cancellation(json: String): JsonDecodeResult<WeChatSubscription> = decodeObject(json) { root ->
        root.requiredObject("subscription").toSubscription()
    }

    /**
     * Code must be SC plus 30 lowercase hex digits and status PENDING, ACTIVE or CANCELLED;
     * failures point at $.subscription whatever the object's real position.
     */
    private fun JSONObject.toSubscription(): WeChatSubscription {
        val code = requiredString("code")
        val status = requiredString("status")
        if (!code.matches(Regex("^SC[0-9a-f]{30}$")) || status !in setOf("PENDING", "ACTIVE", "CANCELLED")) {
            fail(JsonDecodeReason.INVALID_FIELD_VALUE, "$.subscription")
        }
        return WeChatSubscription(
            code = code,
            productId = requiredString("productId"),
            status = status,
            cancelRequested = requiredBoolean("cancelRequested"),
            nextChargeAt = nullableInstant("nextChargeAt"),
        )
    }
}
