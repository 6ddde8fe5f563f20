/*
 * Tests for the pool tab's map. Before each test a location fix is placed at neighbour and
 * GetNearByUser is called once as a logged-in user. The tests then expect a map marker at exactly
 * that point. Each test gives the user's own fix, opens the tab and checks the camera target and
 * zoom, the markers, where the warning icon leads, and that markers are released when a far tab is
 * chosen.
 */
package com.fx.fish.fragment

import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.amap.api.location.AMapLocation
import com.amap.api.maps.MapView
import com.amap.api.maps.model.LatLng
import com.fx.baselibrary.widget.tabLayout.MainBottomTabLayout
import com.fx.fish.App
import com.fx.fish.R
import com.fx.fish.TestServer
import com.fx.fish.activity.AppFragmentActivity
import com.fx.fish.activity.MainActivity
import com.fx.fish.click
import com.fx.fish.lastToast
import com.fx.fish.loggedInUser
import com.fx.fish.startNext
import com.fx.fish.utils.AppApi
import com.fx.fish.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PoolTest {
    /**
     * Markers are matched with LatLng equality, so the marker must sit at exactly these
     * coordinates.
     */
    private val neighbour = LatLng(31.2304, 121.4737)

    @Before
    fun neighbourOnTheMap() {
        TestServer.backend
        // Order matters here: the fix goes to the location manager before the login and the
        // nearby-user call.
        fix(neighbour.latitude, neighbour.longitude)
        loggedInUser()
        AppApi.GetNearByUser().blockingFirst()
    }

    /** A location fix as the AMap location SDK hands it to its listener. */
    private fun fix(lat: Double, lng: Double) = App.locationManager.onLocationChanged(
        AMapLocation("gps").apply { latitude = lat; longitude = lng })

    /**
     * By default the helper builds a fresh MainActivity. A caller that passes its own instance
     * keeps the controller for later lifecycle steps, as the last test does. Child 3 of the tab
     * layout is the tab that shows PoolFragment.
     */
    private fun openPoolTab(main: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()): View {
        main.findViewById<MainBottomTabLayout>(R.id.mainTab).getChildAt(3).click()
        return main.supportFragmentManager.fragments.first { it is PoolFragment }.view!!
    }

    /** Picasso hands finished loads over in batches 200 ms later, on the paused clock: let it run. */
    private fun waitForMarkerAt(map: MapView, p: LatLng) = waitFor {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        map.map.mapScreenMarkers.any { it.position == p }
    }

    @Test
    fun poolTabCentresOnTheUserAndShowsNearbyKeepers() {
        // The user's own fix differs from neighbour, so the camera target and the marker checks
        // below can tell the two points apart.
        fix(31.2400, 121.4800)
        loggedInUser()
        val map = openPoolTab().findViewById<MapView>(R.id.map)
        waitForMarkerAt(map, neighbour)
        assertEquals(LatLng(31.2400, 121.4800), map.map.cameraPosition.target)
        // With a usable fix the camera centres on the user at zoom 14.5. The user's own point gets
        // no marker, as the next line checks.
        assertEquals(14.5f, map.map.cameraPosition.zoom)
        assertTrue(map.map.mapScreenMarkers.none { it.position == LatLng(31.2400, 121.4800) })
    }

    @Test
    fun warningIconOpensEmergencyHelp() {
        loggedInUser()
        openPoolTab().findViewById<View>(R.id.navRightIcon).click()
        val help = startNext() as AppFragmentActivity
        assertEquals("紧急求助", help.findViewById<TextView>(R.id.navTitle).text.toString())
    }

    @Test
    fun withoutAFixTheCameraStaysButKeepersStillShow() {
        // A fix at (0.0, 0.0) is handled as a failed fix: a "定位失败" toast appears and the camera
        // keeps zoom 10, yet the neighbour's marker still arrives.
        fix(0.0, 0.0)
        loggedInUser()
        val map = openPoolTab().findViewById<MapView>(R.id.map)
        assertEquals("定位失败", lastToast())
        waitForMarkerAt(map, neighbour)
        assertEquals(10f, map.map.cameraPosition.zoom)
    }

    @Test
    fun aFarTabReleasesThePoolMapAndTheAppStateStillSaves() {
        loggedInUser()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val map = openPoolTab(main.get()).findViewById<MapView>(R.id.map)
        waitForMarkerAt(map, neighbour)
        // Child 0 is a tab far enough away that the pool map releases its markers.
        main.get().findViewById<MainBottomTabLayout>(R.id.mainTab).getChildAt(0).click()
        assertTrue(map.map.mapScreenMarkers.isEmpty())
        // Nothing is asserted after this line: the test passes only if pausing, stopping and
        // saving state after the release does not throw.
        main.pause().stop().saveInstanceState(Bundle())
    }
}
