package com.fx.fish.utils

import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.LatLng

object MapUtil {
    /**
     * Moves the map's camera to [latLng] at the given [zoom] level, without animation. Nothing
     * happens while the view has no map yet.
     */
    @JvmStatic
    fun moveAndZoomTo(mapView: MapView, latLng: LatLng, zoom: Float) {
        // map is null until the MapView has made its map, hence the ?.
        mapView.map?.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom))
    }
}
