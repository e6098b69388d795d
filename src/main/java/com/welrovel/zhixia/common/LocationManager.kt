/*
 * Asks for location permission through PermissionX, finds one position and turns it into province,
 * city and district names held on the shared instance. Both startLocation overloads hand request a
 * permission mediator and the application context. A grant of either permission leads to locate,
 * which uses the newest last-known fix or else asks one enabled provider for a single update. Both
 * paths end in geocode, which writes the three fields on its own thread and then posts them.
 */
package com.welrovel.zhixia.common

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.location.Geocoder
import android.location.Location
import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.permissionx.guolindev.PermissionX
import com.permissionx.guolindev.PermissionMediator
import com.welrovel.zhixia.model.event.CurrentCityBean
import com.welrovel.zhixia.utils.postEvent
import java.io.IOException
import java.util.Locale

/**
 * 定位：申请定位权限，取一次位置并反查省/市/区，结果存在 mProvince/mCity/mDistrict，
 * 并通过 Otto 发送 CurrentCityBean(true)。权限被拒或取不到位置时什么也不发。
 */
class LocationManager private constructor() {

    companion object {
        /**
         * Created on first access under a lock, so concurrent first calls still share one
         * instance.
         */
        val mInstance: LocationManager by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            LocationManager()
        }
    }

    /**
     * Empty until a lookup succeeds; each success overwrites all three, and a part the address
     * lacks becomes an empty string instead of keeping the earlier value.
     */
    var mProvince = ""
    var mCity = ""
    var mDistrict = ""

    /**
     * requireContext throws when the fragment is not attached, so this overload must be called
     * while it is attached; only the application context is kept for the later callbacks.
     */
    fun startLocation(fragment: Fragment) =
        request(PermissionX.init(fragment), fragment.requireContext().applicationContext)

    fun startLocation(activity: FragmentActivity) =
        request(PermissionX.init(activity), activity.applicationContext)

    private fun request(mediator: PermissionMediator, context: Context) {
        mediator.permissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .request { _, grantedList, _ ->
                // Coarse alone (approximate location) is enough for a district.
                if (grantedList.isNotEmpty()) locate(context)
            }
    }

    @SuppressLint("MissingPermission")
    private fun locate(context: Context) {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager
        // Only the providers this app is allowed to use are listed.
        val providers = manager.getProviders(true)
        // Providers with no fix drop out through mapNotNull, and the newest fix by time wins; e.g.
        // fixes at times 1000 and 2000 give the one at 2000.
        val last = providers.mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
        if (last != null) {
            geocode(context, last)
            return
        }
        // The passive provider is skipped for the active request; if it is the only one enabled,
        // the method returns and no event is ever posted.
        val provider = providers.firstOrNull { it != android.location.LocationManager.PASSIVE_PROVIDER } ?: return
        // The single fix arrives on the main looper, and geocode then moves the lookup off it.
        manager.requestSingleUpdate(provider, { geocode(context, it) }, Looper.getMainLooper())
    }

    /**
     * Geocoder blocks on the network, so it runs on a worker thread; the bus delivers the event on
     * the main thread.
     */
    private fun geocode(context: Context, location: Location) {
        Thread {
            val address = try {
                // Only the first match is used; a null list, an empty list or an IOException all
                // end the thread without changing the fields or posting anything.
                Geocoder(context, Locale.CHINA).getFromLocation(location.latitude, location.longitude, 1)?.firstOrNull()
            } catch (e: IOException) {
                null
            } ?: return@Thread
            mProvince = address.adminArea ?: ""
            // With no locality, subAdminArea stands in as the city before falling back to empty.
            mCity = address.locality ?: address.subAdminArea ?: ""
            mDistrict = address.subLocality ?: ""
            // The event carries the same strings just stored, so subscribers need not read the
            // singleton.
            postEvent(CurrentCityBean(true).apply {
                province = mProvince
                city = mCity
                district = mDistrict
            })
        }.start()
    }
}
