// Stand-in for the Baidu navigation SDK's user-operation statistics: keeps the recorded operations in memory.
package com.baidu.navisdk.util.statistic.userop

object UserOpStatistics {
    val ops = ArrayList<List<String?>>()
    @JvmStatic fun getInstance() = this
    fun addUserOp(op: String, a: String?, b: String?, c: String?) { ops.add(listOf(op, a, b, c)) }
}
