// Stand-in for the Baidu navigation SDK's route-plan data bases (long-distance cities).
package com.baidu.navisdk.api.routeplan.data.longdistance

interface CarPassCityInfoBase { fun copyFrom(data: CarPassCityInfoBase?) }
