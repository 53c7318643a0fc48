/*
 * Read-only record for one route-guide explanation; the private progress flag and static id are
 * exposed only through the two methods below.
 */
package com.baidu.navisdk.api.routeguide.roadexplain.data

data class RouteGuideExplainData(
    val nextText: String?,
    val minibarText: String?,
    val tag: String?,
    private val usTagBgURL: String?,
    val eventType: Int,
    val dyId: Long,
    private val stId: Long,
    val styleId: Int,
    val lSeq: Long,
    val nAssociateType: Int,
    private val bShowProgress: Boolean,
    val nProgress: Int
) {

    fun isShowProgress(): Boolean {
        return bShowProgress
    }

    fun getDyIdOrStId(): Long {
        // A dyId of 0 or less falls back to stId.
        return if (dyId > 0L) {
            dyId
        } else {
            stId
        }
    }
}
