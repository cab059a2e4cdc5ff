/*
 * Shows a Google map centred on the user, puts fetched nearby places into a marker cluster
 * manager, and colours a circle, the user marker and a status panel by a risk score. onViewCreated
 * seeds userLocation from UserPrefs and asks for the map. onMapReady then places the camera,
 * configures clustering, starts a one-shot location fix and fetches the places. Each fetch
 * replaces the cluster items and runs NearbyTask in the background; its highest score within 250
 * metres comes back through updateRiskZone. userLocation is the single position read by the
 * marker, the circle, the camera button and the task, and views are read through a cache that is
 * emptied with the view hierarchy.
 */
package app.map.view

import ai.alleno.covoid.R
import ai.alleno.covoid.services.post.NotificationHelper
import ai.alleno.covoid.utils.LocationTracker
import app.model.MapItem
import app.model.NearByModel
import app.prefs.UserPrefs
import app.user.api.AssessmentRequester
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.location.Location
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.view.DefaultClusterRenderer
import com.google.maps.android.ui.IconGenerator
import shared.common.core.listener.result.ResultListener
import core.fragment.BaseFragment
import app.permission.PermissionHelper
import shared.common.core.helper.check.HelperCheck
import app.ui.confirm.SdkVersion
import app.ui.feedback.SnackbarHelper
import tk.quavolor.ui.browser.ui.SingleTabBrowser

/**
 * Implements the map-ready callback and both cluster click callbacks itself, so setupMap can pass
 * this fragment as the listener for each of them.
 */
class MapFragment : BaseFragment(), OnMapReadyCallback,
    ClusterManager.OnClusterClickListener<MapItem>, ClusterManager.OnClusterItemClickListener<MapItem> {

    /**
     * Latitude and longitude start at 0.0, and onMapReady treats a latitude of exactly 0.0 as no
     * known position.
     */
    private val userLocation = Location("A")
    private var userCircle : Circle? = null
    private var userMarker : Marker? = null
    /**
     * Set only through newInstance, and receives 0 when the test-centre text is tapped.
     */
    private var listener : ResultListener? = null
    private var map : GoogleMap? = null
    private var clusterManager : ClusterManager<MapItem>? = null
    /**
     * Non-null once a non-empty list has been scored; requestLocation checks it to decide whether
     * a moved fix should trigger a new score.
     */
    private var task : NearbyTask? = null
    /**
     * Created lazily by findCachedView; a cached null entry is looked up again on the next call.
     */
    private var viewCache : HashMap<Int, View?>? = null
    private var locationHelper : LocationTracker = LocationTracker()

    private fun updateRiskZone(level : Int) {
        // A score that arrives after the view is gone has nothing to show.
        val statusRiskView = findCachedView(R.id.id_parent_status) as LinearLayout? ?: return
        statusRiskView.visibility = View.VISIBLE

        // The circle is created once, green with a 250 m radius that matches NearbyTask's cutoff,
        // and later calls only move its centre. With no map yet, userCircle stays null and the
        // colour changes below are skipped by the safe calls.
        var circle = userCircle
        if(circle == null) {
            val options = CircleOptions()
            options.strokeWidth(5f)
            options.center(LatLng(userLocation.latitude, userLocation.longitude))
            options.strokeColor(Color.argb(180, 0, 153, 51))
            options.fillColor(Color.argb(30, 0, 153, 51))
            options.radius(250.0)
            userCircle = map?.addCircle(options)
        } else {
           circle.center = LatLng(userLocation.latitude, userLocation.longitude)
        }

        // Red is the default, and only the safe branch switches to green, so level 1 gives an
        // orange circle with a red marker. For example, level 0 gives a green circle, the "Safe
        // Zone" text and a green marker.
        var drawable = R.drawable.image_map_location_red
        when(level) {
            // Level 1 sets isActivated and clears isSelected, level 2 sets isSelected, which the
            // status drawable puts first, and the safe level clears both.
            1 -> {
                userCircle?.strokeColor = Color.argb(180, 245, 127, 23)
                userCircle?.fillColor = Color.argb(30, 245, 127, 23)
                (findCachedView(R.id.id_text_title) as TextView).text = "Medium Risk Zone"
                (findCachedView(R.id.id_text_description) as TextView).text = "Medium Risk of Coronavirus Infection."
                statusRiskView.isActivated = true
                statusRiskView.isSelected = false
            }
            2 -> {
                userCircle?.strokeColor = Color.argb(180, 183, 28, 28)
                userCircle?.fillColor = Color.argb(30, 183, 28, 28)
                (findCachedView(R.id.id_text_title) as TextView).text = "High Risk Zone"
                (findCachedView(R.id.id_text_description) as TextView).text = "You are in a High Risk Zone."
                userMarker?.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.image_map_location_red))
                statusRiskView.isSelected = true

                // show notification for high risk condition
                NotificationHelper().showNotification(requireContext())
                // Returns before the shared icon update at the end because this branch has already
                // set the red icon itself and posted a notification.
                return
            }
            else -> {
                userCircle?.strokeColor = Color.argb(180, 0, 153, 51)
                userCircle?.fillColor = Color.argb(30, 0, 153, 51)
                (findCachedView(R.id.id_text_title) as TextView).text = "Safe Zone"
                (findCachedView(R.id.id_text_description) as TextView).text = "Low Risk of Coronavirus Infection."
                statusRiskView.isSelected = false
                statusRiskView.isActivated = false
                drawable = R.drawable.image_map_location_green
            }
        }

        userMarker?.setIcon(BitmapDescriptorFactory.fromResource(drawable))
    }

    private fun requestLocation() {
        // 124 is the request code passed to the check. When the check fails nothing starts here,
        // and onRequestPermissionsResult calls this again once SdkVersion.check accepts the grant
        // results.
        if(PermissionHelper.checkLocationPermission(requireContext(), 124)) {
            locationHelper.start(requireActivity(), object : LocationTracker.LocationListener {
                override fun onLocationChanged(lat: Double, long: Double) {
                    UserPrefs.getInstance().setLocation(lat, long)
                    // A fix away from the shown position, none or a saved one at first, moves the
                    // camera and the marker there, and scores the places again from it if they
                    // were scored from the old one; the same position just updates it.
                    if(userLocation.latitude != lat || userLocation.longitude != long) {
                        animateCamera(LatLng(lat, long))
                        userLocation.latitude = lat
                        userLocation.longitude = long
                        setUserLocationMarker()
                        if(task != null) loadNearbyModels()
                    } else {
                        userLocation.latitude = lat
                        userLocation.longitude = long
                    }

                    // Every handled fix is stored in UserPrefs and in the requester. The tracker
                    // is then stopped, so each call to requestLocation acts on its first fix.
                    AssessmentRequester.getInstance().saveLocation(lat, long)
                    locationHelper.stop()
                }
            })
        }
    }

    /**
     * The marker is created on the first call only if the map exists; later calls just move it. An
     * anchor of (0.5, 1) puts the bottom centre of the icon on the position.
     */
    override fun setUserLocationMarker() {
        super.setUserLocationMarker()
        val marker = userMarker
        if(marker == null) {
            userMarker = map?.let {
                val builder = MarkerOptions()
                builder.position(LatLng(userLocation.latitude, userLocation.longitude))
                builder.title("Your Location")
                builder.snippet("Your are Here")
                builder.anchor(0.5f, 1f)
                builder.icon(BitmapDescriptorFactory.fromResource(R.drawable.image_map_start))
                it.addMarker(builder)
            }
        } else {
            marker.position = LatLng(userLocation.latitude, userLocation.longitude)
        }
    }

    /**
     * Called from onDestroy. cancel(true) may interrupt doInBackground, and a cancelled AsyncTask
     * gets onCancelled instead of onPostExecute, so no stale score reaches updateRiskZone.
     */
    private fun cancelTasks() {
        locationHelper.stop()
        task?.cancel(true)
    }

    private fun loadNearbyModels() {
        AssessmentRequester()
            .fetchMapData(object : ResultListener() {
                override fun onResult(arg: Any?) {
                    super.onResult(arg)
                    // The fetch result is expected to be an Array<NearByModel>; any other type
                    // fails at this cast.
                    val modelList = arg as Array<NearByModel>

                    // A second load replaces the places of the first.
                    clusterManager?.clearItems()
                    for(nearByModel in modelList) {
                        val mapItem = MapItem(nearByModel.latitude, nearByModel.longitude, nearByModel)
                        clusterManager?.addItem(mapItem)
                    }

                    // An empty list still clears the markers but leaves the previous task and the
                    // risk panel as they were.
                    if(modelList.isNotEmpty()) {
                        // A copy, so a fix during the scoring cannot mix two positions.
                        task = NearbyTask(
                            Location(userLocation),
                            modelList,
                            object : ResultListener() {
                                override fun onResult(arg: Any?) {
                                    super.onResult(arg)

                                    val counterType = arg as Int
                                    // 1 - medium risk zone
                                    // 2 - high risk zone
                                    // anything else - safe zone
                                    updateRiskZone(counterType)
                                }
                            }
                        )
                        task?.execute()
                    }
                }

                override fun onError(arg: Any?, msg: String?) {
                    super.onError(arg, msg)
                    SnackbarHelper.getInstance().showMessage(requireActivity(), msg)
                }
            })
    }

    /**
     * Finds the highest score among the models off the main thread. onPostExecute hands it back on
     * the main thread, where it is safe to touch views and the map.
     */
    private class NearbyTask(private val startLocation : Location, private val models : Array<NearByModel>, private val listener : ResultListener) : AsyncTask<Void, Void, Int>() {
        /**
         * One Location is reused for every model. Only doInBackground reads it, so it is never
         * shared between threads.
         */
        private val modelLocation : Location = Location("B")

         fun getNearbyScore(model : NearByModel) : Int {
            modelLocation.latitude = model.latitude
            modelLocation.longitude = model.longitude
            // The distance is truncated before the comparison. A model 180.6 m away with type 2
            // gives 180, which is below 250, so it scores 2; one at 250.4 m gives 250 and scores
            // 0.
            return if(startLocation.distanceTo(modelLocation).toInt() < 250) model.type else 0
        }

        override fun doInBackground(vararg params: Void?): Int {
            // Starting from 0 means an all-distant list, or one with only non-positive types,
            // returns 0, which updateRiskZone shows as safe.
            var maxScore = 0
            for(model in models) {
                val score = getNearbyScore(model)
                if(score > maxScore) {
                    maxScore = score
                }
            }
            return maxScore
        }

        override fun onPostExecute(result: Int) {
            super.onPostExecute(result)
            listener.onResult(result)
        }
    }

    // Looks a view up by id once and keeps it until clearViewCache() is called.
    fun findCachedView(id : Int) : View? {
        if(viewCache == null) {
            viewCache = HashMap()
        }
        // viewCache is non-null here after the check above.
        var view = viewCache!![id]
        if(view == null) {
            // Before onCreateView or after onDestroyView there is no root view, so null is
            // returned and nothing is cached.
            val rootView = getView() ?: return null
            view = rootView.findViewById(id)
            viewCache!![id] = view
        }
        return view
    }

    override fun onMapReady(map: GoogleMap?) {
        this.map = map

        if(map != null) {
            val position = CameraPosition.Builder()
            // A latitude of exactly 0.0 means nothing was saved, so the camera uses a fixed
            // default position and the marker waits for the first fix.
            val location = if(userLocation.latitude == 0.0) {
                LatLng(28.7041, 77.1025)
            } else {
                setUserLocationMarker()
                LatLng(userLocation.latitude, userLocation.longitude)
            }

            position.target(location)
            position.zoom(16f)
            // moveCamera jumps without animation; animateCamera is used only for later moves.
            map.moveCamera(CameraUpdateFactory.newCameraPosition(position.build()))
        }

        // setupMap must come before loadNearbyModels, or the result finds no cluster manager and
        // its items are dropped by the safe calls.
        setupMap()
        requestLocation()
        loadNearbyModels()
    }

    fun animateCamera(position: LatLng) {
        val builder = CameraPosition.Builder()
        builder.target(position)
        // Keeps the current zoom and changes only the target, over 1000 ms. The map must already
        // be set, since both calls use map!!.
        builder.zoom(map!!.cameraPosition.zoom)

        val newPosition = builder.build()
        map!!.animateCamera(CameraUpdateFactory.newCameraPosition(newPosition), 1000, null)
    }

    override fun onClusterItemClick(item: MapItem): Boolean {
        // Returning true marks the click as handled, so the map does not show its default info
        // window or recentre on the item.
        return true
    }

    override fun onClusterClick(cluster: Cluster<MapItem>?): Boolean {
        val builder = LatLngBounds.builder()

        for (item in cluster!!.items) {
            // Extend the bounds of the request for every marker.
            builder.include(item.position)
        }

        // Get the LatLngBounds
        val bounds = builder.build()
        try {
            // Animate camera to the bounds
            map!!.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 80)) //80 -> padding
        } catch (e: Exception) {
        }

        return true
    }

    override fun clearViewCache() {
        viewCache?.clear()
    }

    companion object {
        /**
         * This is the only place where listener is assigned.
         */
        fun newInstance(listener : ResultListener) : MapFragment {
            val fragment = MapFragment()
            fragment.listener = listener
            return fragment
        }
    }

    override fun onCreateViewCallback() {
        super.onCreateViewCallback()
        // Called from onViewCreated, when the root view exists; the non-null casts below depend on
        // that.
        val coronaTestCenterButton = findCachedView(R.id.id_text_corona) as TextView
        coronaTestCenterButton.setOnClickListener {
            listener?.onResult(0)
        }

        val centreViewButton = findCachedView(R.id.id_parent_center) as LinearLayout
        centreViewButton.setOnClickListener {
           SingleTabBrowser().launch(requireContext(), "https://test-centres.example/coronavirus-test-centres-in-india")
        }

        val floatButton = findCachedView(R.id.id_float_position) as FloatingActionButton
        floatButton.setOnClickListener {
            animateCamera(LatLng(userLocation.latitude, userLocation.longitude))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, state: Bundle?): View? {
        return inflater.inflate(R.layout.frag_map_view, parent, false)
    }

    override fun setupMap() {
        super.setupMap()
        map?.mapType = GoogleMap.MAP_TYPE_NORMAL
        map?.setMinZoomPreference(6f)
        map?.setMaxZoomPreference(23f)

        // The settings below, such as the zoom range of 6 to 23, are reapplied each time a new map
        // is delivered.
        val uiSettings = map!!.uiSettings
        uiSettings.isZoomControlsEnabled = true
        uiSettings.isCompassEnabled = true
        uiSettings.isMyLocationButtonEnabled = false

        // The cluster manager takes marker clicks and camera-idle events so it can regroup items.
        // It must be assigned before ClusterRenderer is built, because the renderer's constructor
        // reads clusterManager!!.
        clusterManager = ClusterManager(requireContext(), this.map)
        this.map!!.setOnMarkerClickListener(clusterManager)
        clusterManager?.setRenderer(ClusterRenderer())
        clusterManager?.setOnClusterItemClickListener(this)
        clusterManager?.setOnClusterClickListener(this)
        this.map?.setOnCameraIdleListener(GoogleMap.OnCameraIdleListener {
            clusterManager?.onCameraIdle()
        })
    }

    override fun updateUserLocation() {
        super.updateUserLocation()
        // getMapAsync calls onMapReady on the main thread once the map is ready. Since this runs
        // for each new view, setup is repeated for each new map.
        val fragment = childFragmentManager.findFragmentById(R.id.id_map)
        (fragment as SupportMapFragment).getMapAsync(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        cancelTasks()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cached views, the marker and the circle belong to the old view hierarchy and its map,
        // and must not outlive them.
        clearViewCache()
        // Nulling these makes updateRiskZone and setUserLocationMarker create fresh ones on the
        // next map.
        userMarker = null
        userCircle = null
    }

    override fun onViewCreated(view: View, state: Bundle?) {
        super.onViewCreated(view, state)
        // The saved coordinates must be read before updateUserLocation so that onMapReady can
        // centre on them and place the marker.
        userLocation.latitude = UserPrefs.getInstance().latitude
        userLocation.longitude = UserPrefs.getInstance().longitude
        updateUserLocation()
        onCreateViewCallback()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 1 with RESULT_OK restarts location tracking.
        if(requestCode == 1) {
            if(resultCode == Activity.RESULT_OK) {
                locationHelper.start()
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // requestCode is not checked; SdkVersion.check decides from grantResults alone.
        if(SdkVersion.check(grantResults)) {
            requestLocation()
        }
    }

    /**
     * An inner class so it can read the fragment's map, clusterManager and layoutInflater. It is
     * built in setupMap after clusterManager is assigned.
     */
    inner class ClusterRenderer : DefaultClusterRenderer<MapItem>(requireContext(), map, clusterManager!!) {
        private val iconGenerator = IconGenerator(requireContext())
        private val clusterIconGenerator = IconGenerator(requireContext())
        private var imageView : AppCompatImageView? = null

        init {
            val clusterView = layoutInflater.inflate(R.layout.include_cluster_view, null)
            clusterIconGenerator.setContentView(clusterView)

            val view = layoutInflater.inflate(R.layout.include_item_view, null)
            imageView = view.findViewById(R.id.id_image)
            iconGenerator.setContentView(view)
            // A null background draws only the inflated layout, without the generator's default
            // bubble.
            iconGenerator.setBackground(null)
            clusterIconGenerator.setBackground(null)
        }

        override fun onBeforeClusterItemRendered(clusterModel: MapItem, markerOptions: MarkerOptions) {
            // imageView is shared by every item icon, so the image is set just before makeIcon;
            // every item gets the same red image whatever its type.
            imageView?.setImageResource(R.drawable.image_map_red)
            val icon = iconGenerator.makeIcon()
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon))
        }

        override fun shouldRenderAsCluster(cluster: Cluster<MapItem>?): Boolean {
            // Any group of two or more items is drawn as one cluster icon, and a single item as
            // its own marker.
            return if(cluster != null) cluster.size > 1 else super.shouldRenderAsCluster(cluster)
        }

        override fun onBeforeClusterRendered(cluster: Cluster<MapItem>, markerOptions: MarkerOptions) {
            if(HelperCheck.isNotNull(cluster)) {
                // The size is drawn as text in the cluster layout, so a cluster of 12 items shows
                // "12".
                val icon = clusterIconGenerator.makeIcon(cluster.size.toString())
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon))
            }
        }
    }
}
