/*
 * Implements the personal-assets features of the navigation SDK. Over HTTP it fetches the HD map
 * skin list, fetches the assets in use and sets an asset in use; on disk it downloads, unzips,
 * deletes and applies skin packages kept under a private directory. Each network call picks its
 * URL by isPro(), adds device and account parameters, and passes a nested HttpResponseHandler that
 * parses the body and reports to the caller's listener. Skin downloads share `listeners` and
 * `skinCache`: a graphId already in `skinCache` is not downloaded again until its download ends,
 * and every registered listener hears each download's outcome. Preferences hold the current skin
 * as JSON, the last downloaded resource URL per skin id, and the tips flag.
 */
package com.baidu.navisdk.impl.assets

import android.text.TextUtils
import com.baidu.navisdk.BNCommSettingParamHelper
import com.baidu.navisdk.api.account.AccountManager
import com.baidu.navisdk.api.assets.BNPersonalAssets
import com.baidu.navisdk.api.assets.bean.AssetsInUseModel
import com.baidu.navisdk.api.assets.bean.AssetsResponse
import com.baidu.navisdk.api.assets.bean.BNAssetsInfo
import com.baidu.navisdk.api.assets.bean.DownloadStatus
import com.baidu.navisdk.api.assets.bean.SkinInfo
import com.baidu.navisdk.api.assets.interfaces.AssetType
import com.baidu.navisdk.api.assets.interfaces.AssetsInUseListener
import com.baidu.navisdk.api.assets.interfaces.HDMapSkinListListener
import com.baidu.navisdk.api.assets.interfaces.SetAssetsInUseListener
import com.baidu.navisdk.api.assets.interfaces.SkinDownloadListener
import com.baidu.navisdk.api.download.DownloadManager
import com.baidu.navisdk.api.download.interfaces.FileDownloadListener
import com.baidu.navisdk.api.preferences.PreferencesManager
import com.baidu.navisdk.comapi.mapcontrol.BNMapController
import com.baidu.navisdk.framework.ContextProvider
import com.baidu.navisdk.framework.FrameworkUtils
import com.baidu.navisdk.util.common.DeviceUtil
import com.baidu.navisdk.util.common.LogUtil
import com.baidu.navisdk.util.http.HttpUrlConfig
import com.baidu.navisdk.util.http.center.HttpCenter
import com.baidu.navisdk.util.http.center.HttpRequest
import com.baidu.navisdk.util.http.center.HttpResponseHandler
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.json.JSONObject
import java.io.File
import java.lang.reflect.Type
import java.util.concurrent.CopyOnWriteArrayList

class PersonalAssetsImpl : BNPersonalAssets {
    private val gson = Gson()
    /**
     * Download listeners shared by all downloads. A listener is added once per instance and only
     * removeDownloadListener takes it out again. CopyOnWriteArrayList lets the callbacks iterate
     * while listeners are added or removed.
     */
    private val listeners = CopyOnWriteArrayList<SkinDownloadListener>()
    // 高精地图皮肤的下载与解压目录
    private val cacheDir = ContextProvider.getInstance().getContext().filesDir.absolutePath + File.separator + "cfg/a"
    /**
     * Models being downloaded, keyed by graphId. An entry is put in before the download starts and
     * removed in both download callbacks, so it acts as an in-progress marker.
     */
    private val skinCache = HashMap<String, SkinInfo>()

    /**
     * Canonicalizes both paths so that `..` segments in a graphId cannot leave the skin directory.
     * Appending the separator rejects the base itself and siblings such as `cfg/ab`. For example,
     * graphId `../x` gives `<cacheDir>/../x.zip`, which resolves to `.../cfg/x.zip` and returns
     * false. An IOException from canonicalization also yields false.
     */
    private fun isInCacheDir(file: File): Boolean {
        return try {
            val base = File(cacheDir).canonicalPath
            file.canonicalPath.startsWith(base + File.separator)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Records which resource URL was last installed for this naviSkinId, under key
     * `need_update<naviSkinId>`. needUpdate compares against this value, and it is written only
     * after a successful download.
     */
    private fun saveResourceUrl(newData: SkinInfo) {
        PreferencesManager.getInstance().getCommonPreferences()
            .putString("need_update${newData.naviSkinId}", newData.resourceUrl)
    }

    /**
     * Returns null both for a null body and for any Gson failure, which is logged. The caller's
     * `type` must match T because the cast is unchecked.
     */
    private fun <T> parseJson(responseString: String?, type: Type): T? {
        return try {
            responseString?.let { gson.fromJson<T>(responseString, type) }
        } catch (e: Exception) {
            if (LogUtil.PRO_NAV.isErrorEnabled()) {
                LogUtil.PRO_NAV.error("BNPersonalAssetsImpl", "fromJson fromJson = $e")
            }
            null
        }
    }

    /**
     * Maps one entry of the skin list. The optX calls fall back to "" or 0 for absent fields, but
     * `graph_id` uses getString, which throws JSONException when the field is missing.
     * SkinListCallback catches that exception and fails the whole list.
     */
    private fun parseSkinInfo(skinData: JSONObject): SkinInfo {
        return SkinInfo().also {
            it.goodsId = skinData.optString("goods_id")
            it.naviSkinId = skinData.optInt("navi_skin_id")
            it.carIconId = skinData.optInt("car_icon_id")
            it.setPageIcon = skinData.optString("set_page_icon")
            it.squarePageIcon = skinData.optString("square_page_icon")
            it.title = skinData.optString("title")
            it.carIconName = skinData.optString("car_icon_name")
            it.icon = skinData.optString("icon")
            it.price = skinData.optString("price")
            it.isDefault = skinData.optInt("is_default")
            it.lockType = skinData.optInt("lock_type")
            it.used = skinData.optInt("used")
            it.resourceUrl = skinData.optString("resource_url")
            it.graphId = skinData.getString("graph_id")
            it.md5 = skinData.optString("md5")
        }
    }

    /**
     * The account token source depends on isPro(). A null token becomes "", so the BDUSS parameter
     * is always sent.
     */
    private fun getBduss() = if (BNCommSettingParamHelper.isPro()) {
        AccountManager.getInstance().getBduss() ?: ""
    } else {
        FrameworkUtils.getBduss() ?: ""
    }

    /**
     * A TypeToken subclass that keeps the generic response type available to Gson at runtime.
     */
    class InUseResponseType : TypeToken<AssetsResponse<BNAssetsInfo>>()

    /**
     * Parses `data.list` from the skin list response. A null body or a missing `data` or `list`
     * calls onFailed. A single malformed entry makes the whole request fail instead of returning a
     * partial list.
     */
    class SkinListCallback(private val listener: HDMapSkinListListener?, private val impl: PersonalAssetsImpl) :
        HttpResponseHandler() {
        override fun onSuccess(statusCode: Int, responseString: String?) {
            if (LogUtil.PRO_NAV.isDebugEnabled()) {
                LogUtil.PRO_NAV.debug(
                    "BNPersonalAssetsImpl",
                    "requestHDMapSkinList onSuccess: $statusCode, responseString: $responseString"
                )
            }

            try {
                // A body that is not a JSON object throws here and is handled by the catch below,
                // which reports onFailed.
                val jsonObject = responseString?.let { JSONObject(it) }
                val list = jsonObject?.optJSONObject("data")?.optJSONArray("list")
                if (list == null) {
                    listener?.onFailed()
                } else {
                    val resultList = mutableListOf<SkinInfo>()
                    for (i in 0 until list.length()) {
                        val skinData = list.getJSONObject(i)
                        resultList.add(impl.parseSkinInfo(skinData))
                    }
                    listener?.onSuccess(resultList)
                }
            } catch (e: Exception) {
                if (LogUtil.PRO_NAV.isErrorEnabled()) {
                    LogUtil.PRO_NAV.error("BNPersonalAssetsImpl", "requestHDMapSkinList catch Exception: $e")
                }
                listener?.onFailed()
            }
        }

        override fun onFailure(statusCode: Int, responseString: String?, throwable: Throwable?) {
            if (LogUtil.PRO_NAV.isWarnEnabled()) {
                LogUtil.PRO_NAV.warn(
                    "BNPersonalAssetsImpl",
                    "requestHDMapSkinList onFailure: $statusCode, responseString: $responseString, throwable: $throwable"
                )
            }
            listener?.onFailed()
        }
    }

    class SetInUseResponseType : TypeToken<AssetsResponse<BNAssetsInfo>>()

    /**
     * Reports onSuccess only when the parsed response carries non-null data. If parsing fails, a
     * placeholder with status -1 and the raw body as msg is used instead.
     */
    class InUseCallback(private val listener: AssetsInUseListener?, private val impl: PersonalAssetsImpl) :
        HttpResponseHandler() {
        override fun onSuccess(statusCode: Int, responseString: String?) {
            if (LogUtil.PRO_NAV.isDebugEnabled()) {
                LogUtil.PRO_NAV.debug(
                    "BNPersonalAssetsImpl",
                    "requestAssetsInUse onSuccess: $statusCode, responseString: $responseString"
                )
            }
            try {
                val type = InUseResponseType().type
                val localBean = impl.parseJson<AssetsResponse<BNAssetsInfo>>(responseString, type)
                val bean = localBean ?: AssetsResponse<BNAssetsInfo>().apply {
                    setStatus(-1)
                    setMsg(responseString)
                }
                if (bean.data != null) {
                    listener?.onSuccess(bean.data)
                } else {
                    listener?.onFailed()
                }
            } catch (e: Exception) {
                if (LogUtil.PRO_NAV.isErrorEnabled()) {
                    LogUtil.PRO_NAV.error("BNPersonalAssetsImpl", "requestAssetsInUse catch Exception: $e")
                }
            }
        }

        override fun onFailure(statusCode: Int, responseString: String?, throwable: Throwable?) {
            if (LogUtil.PRO_NAV.isWarnEnabled()) {
                LogUtil.PRO_NAV.warn(
                    "BNPersonalAssetsImpl",
                    "requestAssetsInUse onFailure: $statusCode, responseString: $responseString, throwable: $throwable"
                )
            }
            listener?.onFailed()
        }
    }

    /**
     * Handles the set-in-use reply. The response contents decide which asset type is reported back
     * to the listener.
     */
    class SetInUseCallback(private val listener: SetAssetsInUseListener?, private val impl: PersonalAssetsImpl) :
        HttpResponseHandler() {
        override fun onSuccess(statusCode: Int, responseString: String?) {
            if (LogUtil.PRO_NAV.isDebugEnabled()) {
                LogUtil.PRO_NAV.debug(
                    "BNPersonalAssetsImpl",
                    "setAssetsInUse onSuccess: $statusCode, responseString: $responseString"
                )
            }
            try {
                val type = SetInUseResponseType().type
                val localBean = impl.parseJson<AssetsResponse<BNAssetsInfo>>(responseString, type)
                val bean = localBean ?: AssetsResponse<BNAssetsInfo>().apply {
                    setStatus(-1)
                    setMsg(responseString)
                }
                if (LogUtil.PRO_NAV.isDebugEnabled()) {
                    LogUtil.PRO_NAV.debug("BNPersonalAssetsImpl", "setAssetsInUse result: $bean")
                }
                // The type comes from the response, not the request: a present carIconInfo reports
                // BNCarLogo, and anything else with data reports BNHdMapSKIN.
                if (bean.data == null) {
                    listener?.onFailed()
                } else if (bean.data?.carIconInfo != null) {
                    listener?.onSuccess(AssetType.BNCarLogo, bean)
                } else {
                    listener?.onSuccess(AssetType.BNHdMapSKIN, bean)
                }
            } catch (e: Exception) {
                if (LogUtil.PRO_NAV.isErrorEnabled()) {
                    LogUtil.PRO_NAV.error("BNPersonalAssetsImpl", "setAssetsInUse catch Exception: $e")
                }
            }
        }

        override fun onFailure(statusCode: Int, responseString: String?, throwable: Throwable?) {
            if (LogUtil.PRO_NAV.isWarnEnabled()) {
                LogUtil.PRO_NAV.warn(
                    "BNPersonalAssetsImpl",
                    "setAssetsInUse onFailure: $statusCode, responseString: $responseString, throwable: $throwable"
                )
            }
            listener?.onFailed()
        }
    }

    /**
     * Pro builds use an AssetsUrlHelper path, and other builds use a configured URL key. Caching
     * is turned off so that each call goes to the server.
     */
    override fun requestHDMapSkinList(listener: HDMapSkinListListener?) {
        val url = if (BNCommSettingParamHelper.isPro()) {
            AssetsUrlHelper.buildUrl("/virtualassets/navidigitalproperty/list")
        } else {
            HttpUrlConfig.getInstance().getUrl("url_hdmap_skin_list")
        }
        val requestData = HttpRequest.Builder(url)
            .responseHandler(SkinListCallback(listener, this))
            .param("cuid", DeviceUtil.getCuid())
            .param("sv", DeviceUtil.getVersionName())
            .param("BDUSS", getBduss())
            .param("os", "android")
            .useCache(false)
            .build()

        HttpCenter.getInstance().submit(requestData)
    }

    /**
     * The zip and unzip paths are derived from graphId. For example, graphId "14" gives
     * `<cacheDir>/14.zip` and `<cacheDir>/mode_14`; deleteSkin and isSkinDownloaded use the same
     * names.
     */
    override fun downloadHDMapSkin(model: SkinInfo, listener: SkinDownloadListener?) {
        val desPath = cacheDir + File.separator + model.graphId + zip
        val unzipPath = "$cacheDir/mode_${model.graphId}"
        // Both paths must stay inside the skin directory. On a bad graphId only the given listener
        // is told it failed, and it is not registered.
        if (!isInCacheDir(File(desPath)) || !isInCacheDir(File(unzipPath))) {
            if (LogUtil.PRO_NAV.isErrorEnabled()) {
                LogUtil.PRO_NAV.error("BNPersonalAssetsImpl", "downloadHDMapSkin invalid graphId = ${model.graphId}")
            }
            listener?.onFailed(model)
            return
        }
        //注册监听器
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener)
        }
        //如果该模型正在下载，则不再下载
        if (model.graphId != null && skinCache[model.graphId!!] != null) return
        //记录查询
        if (model.graphId != null) skinCache[model.graphId!!] = model
        DownloadManager.getInstance().download(model.resourceUrl,
            File(desPath),
            object : FileDownloadListener {
                override fun onProgress(url: String?, progress: Int) {
                    if (LogUtil.PRO_NAV.isDebugEnabled()) {
                        LogUtil.PRO_NAV.debug(
                            "BNPersonalAssetsImpl",
                            "downloadHDMapSkin onDownloadProgress $progress"
                        )
                    }
                }

                // The cache entry is removed first so the same skin can be requested again.
                // Listeners are notified after the unzip call returns, and the URL is saved last.
                override fun onSuccess(url: String?, destination: File) {
                    skinCache.remove(model.graphId)
                    if (LogUtil.PRO_NAV.isDebugEnabled()) {
                        LogUtil.PRO_NAV.debug(
                            "BNPersonalAssetsImpl",
                            "downloadHDMapSkin onSuccess, url = $url"
                        )
                    }
                    //下载成功
                    DownloadManager.getInstance().unzip(destination.absolutePath, unzipPath)
                    for (listener in listeners) {
                        listener.onSuccess(model)
                    }
                    saveResourceUrl(model)
                }

                // The partial zip is deleted, and every registered listener, not just this
                // caller's, receives onFailed.
                override fun onFailure(url: String?, destination: File, msg: String?) {
                    skinCache.remove(model.graphId)
                    if (LogUtil.PRO_NAV.isDebugEnabled()) {
                        LogUtil.PRO_NAV.debug(
                            "BNPersonalAssetsImpl", "downloadHDMapSkin onFailed, url = $url, msg = $msg"
                        )
                    }
                    //下载失败,删除本地文件
                    destination.delete()
                    for (listener in listeners) {
                        listener.onFailed(model)
                    }
                }
            })
    }

    /**
     * Saves four fields as JSON under `current_skin`. getCurrentSkin reads the same keys back.
     */
    override fun saveCurrentSkin(model: SkinInfo) {
        val jsonObject = JSONObject().apply {
            put("skinId", model.naviSkinId)
            put("carId", model.carIconId)
            put("graphId", model.graphId)
            put("isDefault", model.isDefault)
        }
        PreferencesManager.getInstance().getCommonPreferences().putString("current_skin", jsonObject.toString())
    }

    /**
     * Removes the unzip directory and the zip together, and only when both paths lie inside the
     * skin directory; otherwise it does nothing.
     */
    override fun deleteSkin(model: SkinInfo) {
        val target = File(cacheDir, "mode_${model.graphId}")
        val zipFile = File(cacheDir, "${model.graphId}$zip")
        if (isInCacheDir(target) && isInCacheDir(zipFile)) {
            target.deleteRecursively()
            zipFile.delete()
        }
    }

    /**
     * Only checks that an entry named `mode_<graphId>` exists directly in the skin directory. The
     * zip and the directory contents are not checked. listFiles() returns null when the directory
     * is missing, which gives false.
     */
    override fun isSkinDownloaded(model: SkinInfo): Boolean {
        val files = File(cacheDir).listFiles()
        files?.forEach {
            if (it.name == "mode_${model.graphId}") {
                return true
            }
        }
        return false
    }

    /**
     * True only for a downloaded skin whose current resourceUrl differs from the one saved on the
     * last download. With no saved value the stored string is "", so any non-empty URL counts as
     * needing an update.
     */
    override fun needUpdate(model: SkinInfo): Boolean {
        return if (isSkinDownloaded(model)) {
            val needUpdate = PreferencesManager.getInstance().getCommonPreferences()
                .getString("need_update${model.naviSkinId}", "")
            model.resourceUrl != needUpdate
        } else {
            false
        }
    }

    /**
     * An empty or null graphId maps to -1. A non-numeric graphId makes toInt() throw
     * NumberFormatException before the map controller is called.
     */
    override fun applyHdMapSkin(model: SkinInfo) {
        val graphId = if (!model.graphId.isNullOrEmpty()) {
            model.graphId?.toInt() ?: -1
        } else {
            -1
        }
        BNMapController.getInstance().setHdMapSkin(graphId)
    }

    /**
     * Defaults to true until setNeedShowSkinTips stores false.
     */
    override fun needShowSkinTips(): Boolean {
        return PreferencesManager.getInstance().getCommonPreferences().getBoolean("need_show_skin_tips", true)
    }

    override fun setNeedShowSkinTips(needShow: Boolean) {
        PreferencesManager.getInstance().getCommonPreferences().putBoolean("need_show_skin_tips", needShow)
    }

    /**
     * With nothing saved, returns the fixed default skin. Otherwise it rebuilds the skin from the
     * JSON written by saveCurrentSkin and marks it Downloaded. A saved object without `graphId`
     * makes getString throw.
     */
    override fun getCurrentSkin(): SkinInfo? {
        return PreferencesManager.getInstance().getCommonPreferences().getString("current_skin", "").let {
            if (TextUtils.isEmpty(it)) {
                return@let defaultSkin()
            }
            val jsonObject = JSONObject(it)
            return@let SkinInfo().apply {
                naviSkinId = jsonObject.optInt("skinId")
                carIconId = jsonObject.optInt("carId")
                graphId = jsonObject.getString("graphId")
                isDefault = jsonObject.optInt("isDefault")
                status = DownloadStatus.Downloaded
            }
        }
    }

    /**
     * The fixed fallback skin used when no current skin has been saved, marked as already
     * downloaded.
     */
    private fun defaultSkin(): SkinInfo {
        return SkinInfo().apply {
            naviSkinId = 1
            carIconId = 260
            graphId = "14"
            isDefault = 1
            status = DownloadStatus.Downloaded
        }
    }

    /**
     * Sends the same device and account parameters as the skin list request, and InUseCallback
     * handles the reply.
     */
    override fun requestAssetsInUse(listener: AssetsInUseListener?) {
        val url = if (BNCommSettingParamHelper.isPro()) {
            AssetsUrlHelper.buildUrl("/virtualassets/navidigitalproperty/getinfo")
        } else {
            HttpUrlConfig.getInstance().getUrl("get_digital_property_key")
        }
        val requestData = HttpRequest.Builder(url)
            .responseHandler(InUseCallback(listener, this))
            .param("cuid", DeviceUtil.getCuid())
            .param("sv", DeviceUtil.getVersionName())
            .param("BDUSS", getBduss())
            .param("os", "android")
            .useCache(false)
            .build()

        HttpCenter.getInstance().submit(requestData)
    }

    /**
     * set_type is `caricon` for BNCarLogo and `lanenaviskin` for every other type. The builder is
     * kept unbuilt so that optional parameters can still be added below.
     */
    override fun setAssetsInUse(assetType: AssetType, model: AssetsInUseModel, listener: SetAssetsInUseListener?) {
        val url = if (BNCommSettingParamHelper.isPro()) {
            AssetsUrlHelper.buildUrl("/virtualassets/caricon/seticon")
        } else {
            HttpUrlConfig.getInstance().getUrl("set_icon_key")
        }

        val requestData = HttpRequest.Builder(url)
            .responseHandler(SetInUseCallback(listener, this))
            .param("cuid", DeviceUtil.getCuid())
            .param("sv", DeviceUtil.getVersionName())
            .param("BDUSS", getBduss())
            .param("os", "android")
            .param("car_id", model.carId.toString())
            .param("set_type", if (assetType == AssetType.BNCarLogo) "caricon" else "lanenaviskin")
            .useCache(false)
        // Color and style ids are sent only for car logos, and each one only when it is non-null.
        if (assetType == AssetType.BNCarLogo) {
            model.usedColorId?.let { requestData.param("used_color_id", it) }
            model.styleId?.let { requestData.param("style_id", it) }
        }
        requestData.resultCallback(EmptyResultCallback())
        HttpCenter.getInstance().submit(requestData.build())
    }

    /**
     * Once removed, a listener no longer receives results from any download, including downloads
     * already running.
     */
    override fun removeDownloadListener(listener: SkinDownloadListener?) {
        listeners.remove(listener)
    }

    companion object {
        /**
         * The zip suffix is shared by downloadHDMapSkin and deleteSkin so both build the same file
         * name.
         */
        private const val zip = ".zip"
    }
}
