// Stand-in for the Baidu navigation SDK's personal-assets interface (map skins, car logos).
package com.baidu.navisdk.api.assets

import com.baidu.navisdk.api.assets.bean.AssetsInUseModel
import com.baidu.navisdk.api.assets.bean.SkinInfo
import com.baidu.navisdk.api.assets.interfaces.AssetType
import com.baidu.navisdk.api.assets.interfaces.AssetsInUseListener
import com.baidu.navisdk.api.assets.interfaces.HDMapSkinListListener
import com.baidu.navisdk.api.assets.interfaces.SetAssetsInUseListener
import com.baidu.navisdk.api.assets.interfaces.SkinDownloadListener

interface BNPersonalAssets {
    fun requestHDMapSkinList(listener: HDMapSkinListListener?)
    fun downloadHDMapSkin(model: SkinInfo, listener: SkinDownloadListener?)
    fun saveCurrentSkin(model: SkinInfo)
    fun deleteSkin(model: SkinInfo)
    fun isSkinDownloaded(model: SkinInfo): Boolean
    fun needUpdate(model: SkinInfo): Boolean
    fun applyHdMapSkin(model: SkinInfo)
    fun needShowSkinTips(): Boolean
    fun setNeedShowSkinTips(needShow: Boolean)
    fun getCurrentSkin(): SkinInfo?
    fun requestAssetsInUse(listener: AssetsInUseListener?)
    fun setAssetsInUse(assetType: AssetType, model: AssetsInUseModel, listener: SetAssetsInUseListener?)
    fun removeDownloadListener(listener: SkinDownloadListener?)
}
