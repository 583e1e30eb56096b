/*
 * Supplies map marker bitmaps for devices by state, all decoded once at construction to one square
 * pixel size derived from a dp constant. The init block fills the state cache and the fallback and
 * arrow bitmaps through `getBitmap`, which needs the size already computed. `getDeviceIconImage`
 * is then a plain map lookup that falls back to a transparent bitmap.
 */
package com.velbevex.mydrive

import android.content.Context
import android.graphics.Bitmap

import com.velbevex.utils.ArvDeviceState
import com.velbevex.world.ArvDevice

class DeviceIconManager(private val context: Context) {

    /**
     * Several states map to the same drawable, but each entry is decoded separately and holds its
     * own bitmap.
     */
    private val backgroundIconsCache = HashMap<ArvDeviceState, Bitmap>()

    /**
     * Declared above the init block on purpose: Kotlin runs property initializers and init blocks
     * in source order, and `getBitmap` reads this width during init.
     */
    private var totalIconWidthHeight: Int = ArvUtils.convertDpToPx(TOTAL_ICON_WIDTH_IN_DP_AUTO, context.resources).toInt()
    private val noStateBitmap: Bitmap

    companion object {
        private var TOTAL_ICON_WIDTH_IN_DP_AUTO = 50
    }

    /**
     * A direction arrow decoded at the same size as the state icons; it is public and reassignable
     * by callers.
     */
    var deviceCourseBitmap: Bitmap

    init {
        backgroundIconsCache[ArvDeviceState.Checking] = getBitmap(R.drawable.transparent_mapobject)
        backgroundIconsCache[ArvDeviceState.Moving] = getBitmap(R.drawable.map_moving)
        backgroundIconsCache[ArvDeviceState.Stopped] = getBitmap(R.drawable.map_stop)
        backgroundIconsCache[ArvDeviceState.Idling] = getBitmap(R.drawable.map_stop)
        backgroundIconsCache[ArvDeviceState.IdlingViolation] = getBitmap(R.drawable.map_no_gps2)
        backgroundIconsCache[ArvDeviceState.ShortCommError] = getBitmap(R.drawable.map_no_gps2)
        backgroundIconsCache[ArvDeviceState.LongCommError] = getBitmap(R.drawable.map_no_gps)
        backgroundIconsCache[ArvDeviceState.Dissapear] = getBitmap(R.drawable.map_no_gps)
        backgroundIconsCache[ArvDeviceState.NoGPS] = getBitmap(R.drawable.map_no_gps)
        backgroundIconsCache[ArvDeviceState.NodeNotFound] = getBitmap(R.drawable.transparent_mapobject)
        backgroundIconsCache[ArvDeviceState.Unknown] = getBitmap(R.drawable.transparent_mapobject)
        noStateBitmap = getBitmap(R.drawable.transparent_mapobject)

        deviceCourseBitmap = getBitmap(R.drawable.car_direction_arrow)
    }

    private fun getBitmap(drawableResourceId: Int): Bitmap {
        return ArvUtils.getBitmapFromResource(context.resources, drawableResourceId, totalIconWidthHeight, totalIconWidthHeight)
    }

    /**
     * Any state without a cache entry, such as a new enum value, gets the transparent fallback
     * rather than null.
     */
    fun getDeviceIconImage(device: ArvDevice): Bitmap {
        return backgroundIconsCache[device.state] ?: noStateBitmap
    }

}
