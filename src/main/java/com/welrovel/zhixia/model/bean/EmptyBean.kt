/*
 * Declares a class with no properties, so its instances carry no data.
 */
package com.welrovel.zhixia.model.bean

class EmptyBean
