// Stand-in for the Baidu navigation SDK's background task runner.
package com.baidu.navisdk.util.worker.lite

import java.util.concurrent.Executors

abstract class LiteTask(val name: String) : Runnable

object LiteWorkerCenter {
    private val pool = Executors.newCachedThreadPool()
    @JvmStatic fun execute(task: LiteTask, type: Int) { pool.execute(task) }
}
