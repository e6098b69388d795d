/*
 * Declares an empty class with no fields.
 */
package com.welrovel.zhixia.model.bean

class WeatherBean
