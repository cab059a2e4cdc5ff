package ai.alleno.covoid

import ai.alleno.covoid.utils.LocationTracker
import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.AsyncTask
import android.view.View
import android.widget.TextView
import app.map.view.MapFragment
import app.model.NearByModel
import app.prefs.UserPrefs
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.internal.IGoogleMapDelegate
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.VisibleRegion
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import shared.common.core.listener.result.ResultListener
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class MapTest {
    private val lat = 28.7041
    private val lng = 77.1025

    /** The names of the calls that the map service heard. */
    private val calls: MutableList<String> = Collections.synchronizedList(ArrayList())

    /** Google's map service does not run here: every call answers with a plain value or another such stand-in. */
    private val mapService: InvocationHandler = InvocationHandler { proxy, method, args ->
        calls.add(method.name)
        val type = method.returnType
        when {
            // hashCode and equals answer by identity so that proxies work as map keys and compare
            // equal only to themselves; otherwise they would fall to the int and boolean branches
            // below and return 0 and false.
            method.name == "hashCode" -> System.identityHashCode(proxy)
            method.name == "equals" -> proxy === args[0]
            type == CameraPosition::class.java -> CameraPosition(LatLng(lat, lng), 16f, 0f, 0f)
            type == VisibleRegion::class.java -> LatLng(lat, lng).let { VisibleRegion(it, it, it, it, null) }
            // An interface result becomes another proxy on this same handler, so a chain of calls
            // never meets null and every call in it is recorded.
            type.isInterface -> stand(type)
            type == Boolean::class.javaPrimitiveType -> false
            type == Int::class.javaPrimitiveType -> 0
            type == Float::class.javaPrimitiveType -> 0f
            type == Double::class.javaPrimitiveType -> 0.0
            type == Long::class.javaPrimitiveType -> 0L
            type == String::class.java -> "id"
            else -> null
        }
    }

    /**
     * cast checks that the proxy implements the requested type before returning it.
     */
    private fun <T> stand(type: Class<T>): T = type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type), mapService))

    private fun field(target: Any, name: String): Any? =
        target.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(target)

    @Test
    fun aFixBesideTwoKindsOfPlacesSavesItAndWarnsOfHighRisk() {
        val activity = signedInHome()
        val fragment = activity.supportFragmentManager.fragments.filterIsInstance<MapFragment>().single()

        BitmapDescriptorFactory.zza(stand(com.google.android.gms.internal.maps.zze::class.java))
        CameraUpdateFactory.zza(stand(com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate::class.java))
        fragment.onMapReady(GoogleMap(stand(IGoogleMapDelegate::class.java)))

        // The app asks for the location permission; the user grants it and the platform replies.
        val asked = shadowOf(activity).lastRequestedPermission
        // The test expects this request code and the fine-location permission among those asked
        // for.
        assertEquals(124, asked.requestCode)
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in asked.requestedPermissions)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The permission is granted before the result is delivered, so a permission check run from
        // the callback sees it granted.
        activity.onRequestPermissionsResult(124, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))

        // The fused location service does not run here either: its fix comes through the tracker's own callback.
        val tracker = field(fragment, "locationHelper") as LocationTracker
        // The tracker's activity field is set only by start(activity, listener), so this shows
        // that the fragment started tracking.
        assertTrue("start(activity, listener) was not called", field(tracker, "activity") === activity)
        val fix = Location("fused").apply { latitude = lat; longitude = lng }
        (field(tracker, "locationCallback") as LocationCallback).onLocationResult(LocationResult.create(listOf(fix)))

        // The 1e-9 tolerance covers rounding while the fix is stored and read back.
        assertEquals(lat, UserPrefs.getInstance().latitude, 1e-9)
        assertEquals(lng, UserPrefs.getInstance().longitude, 1e-9)
        // The savelocation request must carry the fix's latitude as text, and the map data must be
        // fetched after it.
        assertTrue(ApiStandIn.request("POST /api/user/savelocation").contains("$lat"))
        ApiStandIn.request("GET /api/user/getmapdata")
        val title = activity.findViewById<TextView>(R.id.id_text_title)
        ApiStandIn.until { title.text == "High Risk Zone" }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.id_parent_status).visibility)
        val manager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // single() requires exactly one notification, with this title and channel.
        val shown = shadowOf(manager).allNotifications.single()
        assertEquals("High Risk Zone", shadowOf(shown).contentTitle)
        assertEquals("com.zini.corona.channel.one", shown.channelId)
    }

    @Test
    fun aReturningUserSeesTheMapFollowARecreatedViewAndANewFix() {
        val activity = signedInHome()
        // Where the user was last time, far from every place the stand-in knows.
        UserPrefs.getInstance().setLocation(lat + 0.5, lng)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val fragment = activity.supportFragmentManager.fragments.filterIsInstance<MapFragment>().single()
        val pages = activity.supportFragmentManager
        BitmapDescriptorFactory.zza(stand(com.google.android.gms.internal.maps.zze::class.java))
        CameraUpdateFactory.zza(stand(com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate::class.java))
        // Detaching and attaching rebuilds the fragment's view before any map is ready.
        pages.beginTransaction().detach(fragment).commitNow()
        pages.beginTransaction().attach(fragment).commitNow()

        // The view goes while the places are scored: the late score has nowhere to show.
        fragment.onMapReady(GoogleMap(stand(IGoogleMapDelegate::class.java)))
        pages.beginTransaction().detach(fragment).commitNow()
        // The fragment's task field holds the scoring AsyncTask; the wait holds while the field is
        // still null and ends once the task has finished while the view is detached.
        ApiStandIn.until { (field(fragment, "task") as AsyncTask<*, *, *>?)?.status == AsyncTask.Status.FINISHED }

        // The view comes back with a new map, which gets its own marker.
        pages.beginTransaction().attach(fragment).commitNow()
        // Clearing the calls makes the addMarker check apply only to the map given to the rebuilt
        // view.
        calls.clear()
        fragment.onMapReady(GoogleMap(stand(IGoogleMapDelegate::class.java)))
        assertTrue("addMarker" in calls)
        val title = fragment.requireView().findViewById<TextView>(R.id.id_text_title)
        // Scored from the saved position half a degree away, the new view shows Safe Zone.
        ApiStandIn.until { title.text == "Safe Zone" }

        // A fix beside the places moves the camera there and scores them again.
        calls.clear()
        val fix = Location("fused").apply { latitude = lat; longitude = lng }
        val tracker = field(fragment, "locationHelper") as LocationTracker
        (field(tracker, "locationCallback") as LocationCallback).onLocationResult(LocationResult.create(listOf(fix)))
        // The new fix moves the camera with an animated call on the map delegate, and scoring
        // again turns the title to High Risk Zone.
        assertTrue("animateCameraWithDurationAndCallback" in calls)
        ApiStandIn.until { title.text == "High Risk Zone" }
    }

    private fun nearbyLevel(vararg places: NearByModel): Int {
        val here = Location("A").apply { latitude = lat; longitude = lng }
        // NearbyTask has a single constructor, made accessible and called with the position, the
        // places and a listener that does nothing.
        val task = Class.forName("app.map.view.MapFragment\$NearbyTask").declaredConstructors.single()
            .apply { isAccessible = true }.newInstance(here, arrayOf(*places), object : ResultListener() {})
        // doInBackground is called directly on the test thread, with no executor, so its result
        // comes back at once.
        val run = task.javaClass.getDeclaredMethod("doInBackground", Array<Void>::class.java).apply { isAccessible = true }
        return run.invoke(task, arrayOf<Void>()) as Int
    }

    /** A place [metres] north of the fix (1e-3 degree of latitude is about 111 m). */
    private fun north(metres: Double, type: Int) = NearByModel(lat + metres / 111_000.0, lng, type)

    @Test
    fun nearbyTaskGivesTheHighestTypeWithin250Metres() {
        // 240 m puts a type-1 place inside the 250 m range and 260 m leaves a type-2 place outside
        // it, so the level is 1; with both inside, the higher type, 2, wins; with none inside, the
        // level is 0.
        assertEquals(1, nearbyLevel(north(240.0, 1), north(260.0, 2)))
        assertEquals(2, nearbyLevel(north(100.0, 1), north(200.0, 2)))
        assertEquals(0, nearbyLevel(north(260.0, 1), north(400.0, 2)))
    }
}
