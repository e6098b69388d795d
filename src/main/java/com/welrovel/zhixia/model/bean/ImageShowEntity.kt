/*
 * Pairs an image list with a position; the list's elements must also be Serializable.
 */
package com.welrovel.zhixia.model.bean

import java.io.Serializable

class ImageShowEntity(val imageList: List<Any>, val position: Int) : Serializable
