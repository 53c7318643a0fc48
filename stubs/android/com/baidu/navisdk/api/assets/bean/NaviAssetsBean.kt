// Stand-in for the Baidu navigation SDK's personal-assets data classes.
package com.baidu.navisdk.api.assets.bean

enum class DownloadStatus { NotDownloaded, Downloading, Downloaded }

class SkinInfo {
    var goodsId: String? = null
    var naviSkinId = 0
    var carIconId = 0
    var setPageIcon: String? = null
    var squarePageIcon: String? = null
    var title: String? = null
    var carIconName: String? = null
    var icon: String? = null
    var price: String? = null
    var isDefault = 0
    var lockType = 0
    var used = 0
    var resourceUrl: String? = null
    var graphId: String? = null
    var md5: String? = null
    var status = DownloadStatus.NotDownloaded
}

class AssetsResponse<T> {
    private var status = 0
    private var msg: String? = null
    var data: T? = null
    fun setStatus(value: Int) { status = value }
    fun setMsg(value: String?) { msg = value }
    override fun toString() = "AssetsResponse(status=$status, msg=$msg, data=$data)"
}

class BNAssetsInfo {
    var carIconInfo: Any? = null
    var skinInfo: Any? = null
}

class AssetsInUseModel {
    var carId = 0
    var usedColorId: String? = null
    var styleId: String? = null
}
