/*
 * Shows a map that follows the device location, draws shaded distance rings around the latest fix,
 * and puts a clickable marker on each order's start point. The view is built in onCreateView and
 * the map arrives in onMapReady. Only after its style loads, in onStyleLoaded, are the location
 * component, camera listeners, markers and sectors set up, and each later step relies on mapStyle,
 * locationTracker or the symbol manager created earlier. The tracking flag and the last free
 * camera position live in appState, so they outlast the view. EventBus events for locations and
 * order changes, plus counter callbacks, feed updateSectors and the marker map while the fragment
 * lives.
 */
package com.calbeza.eurotaxi;

import android.app.Fragment;
import android.location.Location;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.calbeza.eurotaxi.bus.events.LocationEvent;
import com.calbeza.eurotaxi.bus.events.OrderCancelledEvent;
import com.calbeza.eurotaxi.events.orders.OrderAddedEvent;
import com.calbeza.eurotaxi.events.orders.OrderRemovedEvent;
import com.calbeza.eurotaxi.counter.CounterManager;
import com.calbeza.eurotaxi.model.Order;
import com.calbeza.eurotaxi.model.RoundSector;
import com.calbeza.eurotaxi.utils.SectorProvider;
import com.calbeza.taxiLimon.R;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions;
import com.mapbox.mapboxsdk.location.LocationComponentOptions;
import com.mapbox.mapboxsdk.location.OnCameraTrackingChangedListener;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.maps.UiSettings;
import com.mapbox.mapboxsdk.plugins.annotation.OnSymbolClickListener;
import com.mapbox.mapboxsdk.plugins.annotation.Symbol;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.turf.TurfMeta;
import com.mapbox.turf.TurfTransformation;

import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.fillColor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.fillOpacity;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.fillOutlineColor;

public class MapFragment extends Fragment implements  View.OnClickListener,
        CounterManager.OrderCounterListener, OnCameraTrackingChangedListener, OnSymbolClickListener,
        MapboxMap.OnCameraMoveStartedListener, MapboxMap.OnCameraIdleListener, OnMapReadyCallback, Style.OnStyleLoaded {

    /**
     * The four dependency fields are package-visible and left unset here. They must be assigned
     * before onCreateView, as LifecycleMapFragment.initDependencies does.
     */
    OrderRepository orderRepository;

    CounterManager counter;

    SectorProvider sectorProvider;

    AppState appState;


    private MapView mapView;
    private MapboxMap mapboxMap;

    /**
     * Null until onStyleLoaded and again after onDestroyView. updateSectors and the lazy
     * SymbolManager creation both check it.
     */
    private Style mapStyle;

    private LocationComponent locationTracker;

    private FloatingActionButton backToCameraTrackingButton;
    /**
     * Created lazily by addOrderMarker for the current view's map. This one instance owns every
     * Symbol held in orderMarkers.
     */
    private SymbolManager locationMarkerManager;

    /**
     * The fix the sectors were last drawn around. A new fix closer than 10 by distanceMeters is
     * ignored.
     */
    private Location lastLocation;
    /**
     * Maps an order id to its marker. A key present here means the order is shown, which
     * onEvent(OrderAddedEvent) uses to skip duplicates.
     */
    private HashMap<Long, Symbol> orderMarkers = new HashMap<>();

    /**
     * Maps a layer id to the GeoJSON source id it draws, e.g. INCOMING_ORDERS_SECTORS_LAYER_ID0 to
     * INCOMING_ORDERS_SECTORS_GEOJSON_SOURCE_ID0, with one pair for each sector index drawn so
     * far.
     */
    private HashMap<String, String> sectorLayerIds = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so events can arrive while no view
        // exists. updateSectors returns early while no style is loaded.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.map_fragment, container, false);
        backToCameraTrackingButton = view.findViewById(R.id.back_to_camera_tracking_mode);
        backToCameraTrackingButton.setOnClickListener(this);
        backToCameraTrackingButton.hide();

        mapView = view.findViewById(R.id.map_view);
        // MapView must receive onCreate with the saved state before getMapAsync. onMapReady
        // follows asynchronously.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);

        // Paired with removeListener in onDestroyView, so there is one registration per view.
        counter.addListener(this);

        return view;
    }

    @Override
    public void onMapReady(MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;
        // The icon is registered on the style under the same name that addOrderMarker passes to
        // withIconImage. A marker asking for any other name would have no image.
        Style.Builder mapStyleBuilder = new Style.Builder()
                .fromUri("mapbox://styles/mapbox/dark-v10")
                .withImage("CLIENT_LOCATION_ICON_NAME", getResources().getDrawable(R.drawable.client_location_icon));
        // Passing this as the callback makes onStyleLoaded the entry point for everything that
        // needs the style.
        mapboxMap.setStyle(mapStyleBuilder, this);
    }

    @Override
    public void onStyleLoaded(Style style) {
        mapStyle = style;
        // Order matters. mapStyle is set first because setupMap, addOrderMarker and updateSectors
        // all need it, and setupMap creates locationTracker, which registerListeners and
        // updateCamera use.
        setupMap();
        registerListeners();
        // Restores the stored mode without animation: tracking if the flag is on, otherwise the
        // saved camera position.
        updateCamera(isTrackingEnabled(), true, false);


        addOrderMarkers();
        // Orders and fixes that arrived by event before the style loaded were not drawn, so they
        // are rebuilt here from the repository and the last known fix.
        updateSectors(locationTracker.getLastKnownLocation());
    }

    private void setupMap() {
        UiSettings mapSettings = mapboxMap.getUiSettings();
        mapSettings.setLogoEnabled(false);
        mapSettings.setAttributionEnabled(false);
        mapSettings.setCompassEnabled(false);
        mapSettings.setRotateGesturesEnabled(false);
        mapSettings.setTiltGesturesEnabled(false);
        mapSettings.setIncreaseRotateThresholdWhenScaling(true);

        // The stale timeout of 10000 ms matches the age limit in hasRecentLocation.
        LocationComponentOptions locationLayerOptions = LocationComponentOptions.builder(getActivity())
                .backgroundDrawableStale(R.color.dark_pink)
                .accuracyColor(getResources().getColor(R.color.dark_pink))
                .staleStateTimeout(10000L)
                .build();
        LocationComponentActivationOptions locationComponentActivationOptions = LocationComponentActivationOptions.builder(getActivity(), mapStyle)
                .locationComponentOptions(locationLayerOptions)
                .build();
        locationTracker = mapboxMap.getLocationComponent();
        locationTracker.activateLocationComponent(locationComponentActivationOptions);
        locationTracker.setLocationComponentEnabled(true);

        locationTracker.setRenderMode(4);
        mapboxMap.setMinZoomPreference(4.0);
    }

    private void registerListeners() {
        // Each registration here has a matching removal in onDestroyView.
        locationTracker.addOnCameraTrackingChangedListener(this);

        mapboxMap.addOnCameraMoveStartedListener(this);
        mapboxMap.addOnCameraIdleListener(this);
    }

    public void onTrackingChanged(boolean isTracking) {
    }

    @Override
    public void onCameraTrackingDismissed() {
        // Tracking was dropped, for example after a gesture in onCameraMoveStarted. The flag is
        // stored off and the return button is shown, but the camera stays where it is.
        updateCamera(false, false, false);
    }

    @Override
    public void onCameraMoveStarted(int reason) {
        // Only gesture-driven moves switch the camera mode to 8. Moves made through the API,
        // including updateCamera's own, leave the mode alone.
        if (reason == MapboxMap.OnCameraMoveStartedListener.REASON_API_GESTURE
                && locationTracker.getCameraMode() != 8)
            locationTracker.setCameraMode(8);
    }

    @Override
    public void onCameraIdle() {
        // While tracking, the camera follows the fix, so only free positions are saved. These are
        // what updateCamera restores.
        if (isTrackingEnabled())
            return;
        saveCameraPosition();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Counter callback. It shares the movement filter in updateSectors with the EventBus
        // location events.
        updateSectors(location);
    }

    /**
     * True only for a fix less than 10000 ms old; e.g. a fix taken 12 s ago has an age of 12000
     * and gives false. Also false before setupMap has created locationTracker, or while it has no
     * fix.
     */
    private boolean hasRecentLocation() {
        if (locationTracker == null)
            return false;
        Location location = locationTracker.getLastKnownLocation();
        if (location == null)
            return false;

        long locationAge = System.currentTimeMillis() - location.getTime();
        return locationAge < 10_000;
    }

    @Override
    public void onStart() {
        super.onStart();
        // MapView must get each host lifecycle call, and the following overrides forward them the
        // same way.
        mapView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        mapView.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Listeners are detached before mapView.onDestroy. The null checks cover a view destroyed
        // before the map or style ever loaded.
        if (locationMarkerManager != null)
            locationMarkerManager.removeClickListener(this);
        if (locationTracker != null) {
            locationTracker.removeOnCameraTrackingChangedListener(this);
        }
        if (mapboxMap != null) {
            mapboxMap.removeOnCameraMoveStartedListener(this);
            mapboxMap.removeOnCameraIdleListener(this);
        }
        counter.removeListener(this);
        if (locationMarkerManager != null)
            locationMarkerManager.onDestroy();
        mapView.onDestroy();
        // The style, the sector ids, the last drawn fix and the symbol manager belong to the map
        // just destroyed; a new view's map starts without them.
        mapStyle = null;
        sectorLayerIds.clear();
        lastLocation = null;
        locationMarkerManager = null;
        orderMarkers.clear();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void openOrder(Order order) {
        OrderPresentationFragment parentFragment = (OrderPresentationFragment) getParentFragment();
        parentFragment.onOrderSelected(order);
    }

    private void updateSectors(Location newLocation) {
        // Without a style there is nowhere to draw. The fix is not stored, so a call after the
        // style loads still draws it.
        if (mapStyle == null)
            return;

        // Movement filter: e.g. a latitude change of 0.00005 gives about 5.6 from distanceMeters
        // and is skipped, while 0.0001 gives about 11.1 and redraws. A null fix always passes.
        if (newLocation != null
                && lastLocation != null
                && distanceMeters(newLocation, lastLocation) < 10)
            return;

        lastLocation = newLocation;

        // Lost fix: each existing source gets an empty feature, which hides the sectors but keeps
        // the layers for reuse.
        if (lastLocation == null) {
            for (String geoJsonSourceId : sectorLayerIds.values()) {
                GeoJsonSource sectorGeoJsonSource = (GeoJsonSource) mapStyle.getSource(geoJsonSourceId);
                Feature emptyFeature = Feature.fromGeometry(null);
                sectorGeoJsonSource.setGeoJson(emptyFeature);
            }
            return;
        }

        Point locationCoords = Point.fromLngLat(newLocation.getLongitude(), newLocation.getLatitude());
        ArrayList<RoundSector> sectors = sectorProvider.getSectors();

        // No sectors from the provider: every layer and its source are removed from the style and
        // forgotten, so the next non-empty list recreates them.
        if (sectors.size() == 0) {
            for (String layerId : sectorLayerIds.keySet()) {
                mapStyle.removeLayer(layerId);
                mapStyle.removeSource(sectorLayerIds.get(layerId));
            }
            sectorLayerIds.clear();

            return;
        }

        float maxAlpha = 0.8f;
        float minAlpha = 0f;
        // Opacity falls linearly outward. With 4 sectors the increment is 0.2, and indexes 0 to 3
        // get 0.8, 0.6, 0.4 and 0.2, so the outermost never reaches 0.
        float increment = (maxAlpha - minAlpha) / sectors.size();

        for (int i = 0; i < sectors.size(); i++) {
            String layerId = "INCOMING_ORDERS_SECTORS_LAYER_ID" + i;
            String sourceId = "INCOMING_ORDERS_SECTORS_GEOJSON_SOURCE_ID" + i;

            // Layers and sources are created once per index and reused on later fixes. Only the
            // geometry changes, in the loop below.
            if (!sectorLayerIds.keySet().contains(layerId)) {
                GeoJsonSource sectorGeoJsonSource = new GeoJsonSource(sourceId);
                mapStyle.addSource(sectorGeoJsonSource);

                FillLayer sectorLayer = new FillLayer(layerId, sourceId);
                sectorLayer.withProperties(fillColor(getResources().getColor(R.color.burgundy)),
                        fillOpacity((sectors.size() - i) * increment),
                        fillOutlineColor(getResources().getColor(R.color.white))
                );

                // Each new layer is inserted at index 2, which pushes layers inserted earlier
                // further up the stack.
                mapStyle.addLayerAt(sectorLayer, 2);

                sectorLayerIds.put(layerId, sourceId);
            }
        }

        // Every source id used here was created or already recorded in the loop above, so
        // getSource finds one for each index.
        for (int i = 0; i < sectors.size(); i++) {
            String sourceId = "INCOMING_ORDERS_SECTORS_GEOJSON_SOURCE_ID" + i;
            RoundSector sectorBorder = sectors.get(i);
            GeoJsonSource sectorGeoJsonSource = (GeoJsonSource) mapStyle.getSource(sourceId);
            Polygon sector;
            if (i == 0) {
                // The radius is divided by 1000 before Turf's circle, whose default unit is
                // kilometres; e.g. 2500 becomes 2.5. Index 0 is drawn as a full disc.
                double radius = sectorBorder.getRadius() / 1000.0;
                sector = createSectorPolygon(locationCoords, radius);
            } else {
                double outerRadius = sectorBorder.getRadius() / 1000.0;
                Polygon outerPolygon = createSectorPolygon(locationCoords, outerRadius);

                // The previous entry's radius forms the hole, so the ring shape relies on the
                // provider listing sectors by increasing radius.
                double innerRadius = sectors.get(i - 1).getRadius() / 1000.0;
                Polygon innerPolygon = createSectorPolygon(locationCoords, innerRadius);

                // ring between the previous sector border and this one
                sector = Polygon.fromOuterInner(
                        LineString.fromLngLats(TurfMeta.coordAll(outerPolygon, false)),
                        LineString.fromLngLats(TurfMeta.coordAll(innerPolygon, false)));
            }
            sectorGeoJsonSource.setGeoJson(sector);
        }
    }

    /**
     * Combines the latitude and longitude differences in degrees by Pythagoras and scales the
     * result by 111111. Its only use is the threshold of 10 in updateSectors.
     */
    private double distanceMeters(Location location1, Location location2) {
        double x0 = location1.getLatitude();
        double y0 = location1.getLongitude();
        double x1 = location2.getLatitude();
        double y1 = location2.getLongitude();
        return Math.sqrt(Math.pow(x1 - x0, 2) + Math.pow(y1 - y0, 2)) * 111111f;
    }

    private Polygon createSectorPolygon(Point locationCoords, double radius) {
        return TurfTransformation.circle(locationCoords, radius);
    }

    private void addOrderMarkers() {
        for (Order order : orderRepository.getOrders()) {
            addOrderMarker(order);
        }
    }

    private void addOrderMarker(Order order) {
        // Orders without start coordinates get no marker and no entry in orderMarkers.
        if (order.startCoords == null)
            return;

        LatLng location = new LatLng();
        // startCoords holds the latitude at index 0 and the longitude at index 1.
        location.setLatitude(order.startCoords[0]);
        location.setLongitude(order.startCoords[1]);

        // The SymbolManager is created lazily, once for each view's map, on the first marker after
        // the map and style exist.
        if (locationMarkerManager == null) {
            // Before the map and style exist, nothing is drawn or recorded; onStyleLoaded adds
            // every repository order later.
            if (mapView == null || mapboxMap == null || mapStyle == null)
                return;
            locationMarkerManager = new SymbolManager(mapView, mapboxMap, mapStyle);
            locationMarkerManager.addClickListener(this);
        }

        SymbolOptions markerOptions = new SymbolOptions()
                .withLatLng(location)
                .withIconImage("CLIENT_LOCATION_ICON_NAME");
        Symbol orderMarker = locationMarkerManager.create(markerOptions);

        // onAnnotationClick and the remove and cancel handlers all find the marker through this
        // map.
        orderMarkers.put(order.orderId, orderMarker);
    }

    @Override
    public void onAnnotationClick(Symbol orderMarker) {
        // A symbol not held in the map is ignored. Otherwise its order id is found by scanning the
        // keys and comparing by identity.
        if (!orderMarkers.containsValue(orderMarker))
            return;

        Long orderId = null;
        for (Long someOrderId : orderMarkers.keySet()) {
            if (orderMarkers.get(someOrderId) == orderMarker)
                orderId = someOrderId;
        }

        if (orderId == null)
            return;

        Order order = orderRepository.getOrder(orderId);
        openOrder(order);
    }

    private void resetView() {
        // Return button: turns tracking back on, restoring and animating. With no recent fix it
        // falls back to the default point.
        updateCamera(true, true, true);
    }

    private void updateCamera(boolean isTrackingEnabled, boolean shouldRestorePosition, boolean shouldAnimate) {
        // The flag is written before branching, and the no-fix branch below overwrites it with
        // false.
        appState
                .edit()
                .trackingEnabled()
                .put(isTrackingEnabled)
                .apply();

        if (isTrackingEnabled) {
            // With no fix newer than 10 s, the camera goes to a fixed fallback point at zoom 11
            // and does not track: the flag is stored off and the button is shown.
            if (!hasRecentLocation()) {
                Toast.makeText(getActivity(), getString(R.string.unknown_location), Toast.LENGTH_SHORT).show();
                appState.edit().trackingEnabled().put(false).apply();
                backToCameraTrackingButton.show();
                String defaultLocationStr = "49.233083, 28.468217";
                Location defaultLocation = parseLocation(defaultLocationStr);
                moveCamera(defaultLocation, 11, shouldAnimate);
            } else {
                locationTracker.setCameraMode(24, 300L,
                        15d, null, null, null);
                backToCameraTrackingButton.hide();
            }
        } else {
            backToCameraTrackingButton.show();

            // The position is restored only on style load or by the button.
            // onCameraTrackingDismissed passes false, so a dismissed camera is not moved.
            if (shouldRestorePosition) {
                String locationStr = appState.cameraLocation().get();
                Location location = parseLocation(locationStr);

                // A missing or malformed stored string parses to null and falls back to the same
                // default point at zoom 11.
                if (location == null) {
                    String defaultLocationStr = "49.233083, 28.468217";
                    Location defaultLocation = parseLocation(defaultLocationStr);
                    moveCamera(defaultLocation, 11, shouldAnimate);
                } else {
                    float zoom = appState.cameraZoom().get();
                    moveCamera(location, zoom, shouldAnimate);
                }
            }
        }
    }

    private void moveCamera(Location location, double zoom, boolean animate) {
        // animate is true only from the return button; style load and dismissal jump directly.
        LatLng locationLatLng = new LatLng(location.getLatitude(), location.getLongitude());
        CameraUpdate locationUpdate = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                .target(locationLatLng)
                .zoom(zoom)
                .build());
        if (animate)
            mapboxMap.animateCamera(locationUpdate);
        else
            mapboxMap.moveCamera(locationUpdate);
    }

    private void saveCameraPosition() {
        // Stored as "lat, lng" text via formatCoords, the same form parseLocation reads back. The
        // zoom is narrowed to float for storage.
        String locationStr = latLngToString(mapboxMap.getCameraPosition().target);
        float zoom = (float) mapboxMap.getCameraPosition().zoom;
        appState.edit()
                .cameraLocation()
                .put(locationStr)
                .cameraZoom()
                .put(zoom)
                .apply();
    }

    private boolean isTrackingEnabled() {
        return appState.trackingEnabled().get();
    }

    @Override
    public void onClick(View view) {
        if (view == backToCameraTrackingButton)
            resetView();
    }

    private Location parseLocation(String locationStr) {
        // Expects exactly one comma-plus-space separator: "1.5,2.5" splits into one part and
        // yields null, as does any part that is not a number.
        String[] coords = locationStr.split(", ");
        if (coords.length != 2)
            return null;

        try {
            double latitude = Double.parseDouble(coords[0]);
            Double longitude = Double.valueOf(coords[1]);
            Location location = new Location("");
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            return location;
        } catch (Exception e) {
            return null;
        }
    }

    private String latLngToString(LatLng latLng) {
        double latitude = latLng.getLatitude();
        double longitude = latLng.getLongitude();
        return formatCoords(latitude, longitude);
    }

    private String formatCoords(double latitude, double longitude) {
        // E.g. 1.5 and 2.5 give "1.5, 2.5", which matches parseLocation's separator.
        return latitude + ", " + longitude;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LocationEvent event) {
        // Events arrive on the main thread and may come before the style loads, when updateSectors
        // returns early.
        updateSectors(event.getLocation());
    }

    /**
     * An order that came while the map is shown. One already marked by onStyleLoaded keeps its
     * marker.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(OrderAddedEvent event) {
        if (!orderMarkers.containsKey(event.getOrder().orderId))
            addOrderMarker(event.getOrder());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(OrderRemovedEvent event) {
        Long orderId = event.getOrder().orderId;
        // Removing from the map first means a second event for the same order finds nothing and
        // returns.
        Symbol orderMarker = orderMarkers.remove(orderId);
        if (orderMarker == null)
            return;

        // A non-null symbol implies the manager exists, since only addOrderMarker stores symbols,
        // after creating it. onDestroyView clears both together.
        locationMarkerManager.delete(orderMarker);

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(OrderCancelledEvent event) {
        Long orderId = event.getOrder().orderId;
        Symbol orderMarker = orderMarkers.remove(orderId);
        if (orderMarker == null)
            return;

        locationMarkerManager.delete(orderMarker);
        // The marker is rebuilt from the event's order, so a cancelled order stays on the map at
        // the event's coordinates. An order that had no marker is left unmarked.
        addOrderMarker(event.getOrder());
    }

    @Override
    public void onCameraTrackingChanged(int currentMode) {

    }

    public void onShown() {
    }

    public void onHidden() {
    }
}
