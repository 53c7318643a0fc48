// Stand-in for the Baidu map SDK's inner map holder.
package com.baidu.mapsdkplatform.comapi.map

import com.baidu.platform.comjni.map.basemap.AppBaseMap

class BaseMapInner { val appBaseMap = AppBaseMap() }
