// Stand-in for the Baidu route protobuf messages: a car route's step.
package com.baidu.entity.pb

class Cars {
    class Content {
        class Steps(private val instructions: String = "") {
            fun getInstructions() = instructions
        }
    }
}
