/*
 * Holds one shared Gson instance in a companion object, and the private constructor keeps the
 * class itself from being created.
 */
package com.welrovel.zhixia.utils

import com.google.gson.Gson

class GsonUtil private constructor() {

    companion object {
        val instance: Gson = Gson()
    }
}
