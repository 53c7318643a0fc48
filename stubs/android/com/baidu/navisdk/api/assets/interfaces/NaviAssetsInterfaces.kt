// Stand-in for the Baidu navigation SDK's personal-assets listeners.
package com.baidu.navisdk.api.assets.interfaces

import com.baidu.navisdk.api.assets.bean.AssetsResponse
import com.baidu.navisdk.api.assets.bean.BNAssetsInfo
import com.baidu.navisdk.api.assets.bean.SkinInfo

enum class AssetType { BNCarLogo, BNHdMapSKIN }

interface HDMapSkinListListener { fun onSuccess(list: List<SkinInfo>); fun onFailed() }
interface SkinDownloadListener { fun onSuccess(model: SkinInfo); fun onFailed(model: SkinInfo) }
interface AssetsInUseListener { fun onSuccess(info: BNAssetsInfo?); fun onFailed() }
interface SetAssetsInUseListener { fun onSuccess(type: AssetType, response: AssetsResponse<BNAssetsInfo>); fun onFailed() }
