/*
 * Checks the map on the air tab for a logged-on driver. It shows order symbols at the orders'
 * start coordinates, sector rings around the car, a camera that either tracks the car or stays
 * where the driver dragged it, and opens an order when its symbol is tapped. One long test walks
 * through these states in order, because the tracking mode and camera position carry over from one
 * step to the next. switchToMap keeps the map field set to the MapboxMap that getMapAsync
 * delivers. assertCamera and ringRadii read that map, and symbols reads the fragment's symbol
 * manager through reflection.
 */
package com.calbeza.eurotaxi;

import static com.calbeza.eurotaxi.DriverOnDuty.gps;
import static com.calbeza.eurotaxi.DriverOnDuty.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.FragmentManager;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.support.v4.util.LongSparseArray;
import android.view.View;

import com.calbeza.eurotaxi.bus.events.LocationEvent;
import com.calbeza.eurotaxi.utils.SectorProviderFactory;
import com.calbeza.taxiLimon.R;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.plugins.annotation.Symbol;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.turf.TurfMeasurement;

import org.greenrobot.eventbus.EventBus;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import dispatchstub.Dispatch;

/** The map on the air tab of the logged-on driver's main screen. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {
    /** The sectors' radii (m) in drivers.json. */
    private static final List<Long> SECTORS = Arrays.asList(500L, 1000L, 2000L, 3500L);
    @Rule
    public final DriverOnDuty duty = new DriverOnDuty(true);
    private final App app = duty.app;
    private MainActivity_ main;
    /**
     * The map last delivered by getMapAsync; it must be fetched again whenever the map's view is
     * made anew.
     */
    private MapboxMap map;

    @Test
    public void driverSeesOrdersAndSectorRingsOnTheMapOpensAnOrderAndTheCameraFollows() throws Exception {
        long station = newOrder(52.5251, 13.3694);
        long square = newOrder(52.5163, 13.4049);
        main = duty.start();
        // Both orders and all four sectors must be in their stores before the map is shown, so the
        // symbols and rings are complete.
        waitFor(() -> OrderRepositoryFactory.getInstance(app).getOrders().size() == 2
                && SectorProviderFactory.getInstance(app).getSectors().size() == 4);

        MapFragment firstMap = switchToMap();
        // TreeMap keys sort as strings, so "52.5163 13.4049" comes before "52.5251 13.3694".
        assertEquals("[52.5163 13.4049, 52.5251 13.3694]", symbols(firstMap).keySet().toString());
        // No saved camera and not tracking: the default point; with no location the button says so.
        assertCamera(49.233083, 28.468217, 11);
        View trackingButton = firstMap.getView().findViewById(R.id.back_to_camera_tracking_mode);
        trackingButton.performClick();
        assertEquals(app.getString(R.string.unknown_location), ShadowToast.getTextOfLatestToast());
        // So the map does not track: where the driver drags it stays, also when it is shown anew.
        firstMap.onCameraMoveStarted(MapboxMap.OnCameraMoveStartedListener.REASON_API_GESTURE);
        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(new LatLng(52.45, 13.35)).build()));
        // This click goes to the list; switchToMap clicks again and gets a new MapFragment.
        main.findViewById(R.id.switch_presentation_button).performClick();
        MapFragment mapFragment = switchToMap();
        // The new map starts at the dragged point, and the zoom stays at 11.
        assertCamera(52.45, 13.35, 11);
        trackingButton = mapFragment.getView().findViewById(R.id.back_to_camera_tracking_mode);
        // The button stays visible whenever the map is not tracking.
        assertEquals(View.VISIBLE, trackingButton.getVisibility());

        // Orders come and go while the map is shown.
        long moved = newOrder(52.3667, 13.5033);
        duty.server.dispatch.cancelOrder(station);
        waitFor(() -> symbols(mapFragment).keySet().toString().equals("[52.3667 13.5033, 52.5163 13.4049]"));
        duty.server.dispatch.updateOrder(moved, new ObjectMapper().readTree("{\"startCoords\": [52.4, 13.5]}"));
        // Changing only startCoords moves the order's symbol to the new position.
        waitFor(() -> symbols(mapFragment).keySet().toString().equals("[52.4 13.5, 52.5163 13.4049]"));

        Location car = gps(52.5200, 13.4000, 0, 10);
        // The rings are centred on the car, and each ring's radius matches its sector.
        assertEquals(SECTORS, ringRadii(car));
        trackingButton.performClick();
        // Tracking centres the camera on the car and zooms to 15.
        assertCamera(52.52, 13.40, 15);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the button's hiding
        assertEquals(View.GONE, trackingButton.getVisibility());
        car = gps(52.5290, 13.4000, 0, 10);
        // The camera follows the new position. The rings are measured from it too: 0.009° of
        // latitude is about 1000 m, so rings left at 52.52 would give different radii.
        assertCamera(52.529, 13.40, 15);
        assertEquals(SECTORS, ringRadii(car));

        // The driver drags the map: it stays there, also when the map is shown anew.
        mapFragment.onCameraMoveStarted(MapboxMap.OnCameraMoveStartedListener.REASON_API_GESTURE);
        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(new LatLng(52.50, 13.30)).build()));
        car = gps(52.5380, 13.4000, 0, 10);
        // The car moved but the camera stayed where it was dragged, because the drag ended
        // tracking.
        assertCamera(52.50, 13.30, 15);
        main.findViewById(R.id.switch_presentation_button).performClick();
        MapFragment shownAgain = switchToMap();
        assertCamera(52.50, 13.30, 15);
        trackingButton = shownAgain.getView().findViewById(R.id.back_to_camera_tracking_mode);
        assertEquals(View.VISIBLE, trackingButton.getVisibility());
        trackingButton.performClick();
        // Tracking jumps to the latest known car position, not to the one it had when the driver
        // dragged the map.
        assertCamera(52.538, 13.40, 15);

        // Tapping an order's symbol opens it.
        shadowOf(app).clearNextStartedActivities();
        // The symbol is looked up by the square order's coordinates; the click opens that order's
        // time chooser.
        shownAgain.onAnnotationClick(symbols(shownAgain).get("52.5163 13.4049"));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(TimeChooserActivity_.class.getName(), opened.getComponent().getClassName());
        assertEquals(square, opened.getLongExtra("orderId", 0));

        // The map's view is taken down and made again while the fragment lives (as a pager does
        // with a page): a fix meanwhile leaves the old map alone, and the new map gets the rings
        // and one symbol for each order.
        FragmentManager children = shownAgain.getFragmentManager();
        // Detaching destroys the fragment's view while the fragment itself lives on.
        children.beginTransaction().detach(shownAgain).commit();
        shadowOf(Looper.getMainLooper()).idle();
        Location away = new Location("gps");
        away.setLatitude(52.60);
        away.setLongitude(13.40);
        EventBus.getDefault().post(new LocationEvent(away));
        // map still refers to the old map, whose rings stay around car and not around the location
        // posted above.
        assertEquals(SECTORS, ringRadii(car));
        // A new location before the view is made again, which the new map should show.
        car = gps(52.5380, 13.4000, 0, 10);
        children.beginTransaction().attach(shownAgain).commit();
        shadowOf(Looper.getMainLooper()).idle();
        ((MapView) shownAgain.getView().findViewById(R.id.map_view)).getMapAsync(m -> map = m);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SECTORS, ringRadii(car));
        // One symbol for each of the two orders, with none added twice when the view was made
        // again.
        assertEquals(2, symbolManager(shownAgain).getAnnotations().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        car = gps(52.5480, 13.4000, 0, 10);
        // Later locations move the rings on the new map too.
        assertEquals(SECTORS, ringRadii(car));
    }

    private long newOrder(double latitude, double longitude) {
        Dispatch.Order order = new Dispatch.Order();
        order.route = new String[] {"Start " + latitude, "Finish"};
        // Coordinates are given latitude first; the route text is only a label.
        order.startCoords = new double[] {latitude, longitude};
        return duty.server.dispatch.createOrder(order).orderId;
    }

    /** The air tab's list/map button, then the map the new child fragment gets. */
    private MapFragment switchToMap() throws Exception {
        main.findViewById(R.id.switch_presentation_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The list/map button swaps the air tab's child fragment; currentFragment is the one now
        // shown.
        MapFragment mapFragment = (MapFragment) main.orderListFragment.currentFragment;
        ((MapView) mapFragment.getView().findViewById(R.id.map_view)).getMapAsync(m -> map = m);
        // The map comes to the getMapAsync callback asynchronously; idling runs the callback so
        // map is set before it is used.
        shadowOf(Looper.getMainLooper()).idle();
        return mapFragment;
    }

    private void assertCamera(double latitude, double longitude, double zoom) {
        CameraPosition camera = map.getCameraPosition();
        // A tolerance of 1e-6 degrees allows for floating-point rounding in the camera.
        assertEquals(latitude, camera.target.getLatitude(), 1e-6);
        assertEquals(longitude, camera.target.getLongitude(), 1e-6);
        assertEquals(zoom, camera.zoom, 1e-6);
    }

    /** The symbols the map's symbol manager holds, by position ("lat lng"). */
    private static Map<String, Symbol> symbols(MapFragment mapFragment) throws Exception {
        LongSparseArray<Symbol> all = symbolManager(mapFragment).getAnnotations();
        Map<String, Symbol> symbols = new TreeMap<>();
        for (int i = 0; i < all.size(); i++) {
            LatLng position = all.valueAt(i).getLatLng();
            symbols.put(position.getLatitude() + " " + position.getLongitude(), all.valueAt(i));
        }
        return symbols;
    }

    private static SymbolManager symbolManager(MapFragment mapFragment) throws Exception {
        // The manager sits in a private field, so it is read by reflection.
        Field field = MapFragment.class.getDeclaredField("locationMarkerManager");
        field.setAccessible(true);
        return (SymbolManager) field.get(mapFragment);
    }

    /** The outer radius (m) of each fill layer's ring around the car, smallest first. */
    private List<Long> ringRadii(Location car) {
        // Point takes longitude first, unlike Location and LatLng.
        Point center = Point.fromLngLat(car.getLongitude(), car.getLatitude());
        List<Long> radii = new ArrayList<>();
        for (Layer layer : map.getStyle().getLayers()) {
            // Every layer in the style is taken to be a FillLayer over a GeoJsonSource polygon;
            // any other layer would throw ClassCastException.
            GeoJsonSource source = (GeoJsonSource) map.getStyle().getSource(((FillLayer) layer).getSourceId());
            Point edge = ((Polygon) source.getGeoJson()).outer().coordinates().get(0);
            // The distance from the car to the first vertex of the outer ring, rounded to whole
            // metres, is that ring's radius.
            radii.add(Math.round(TurfMeasurement.distance(center, edge, "meters")));
        }
        // Sorted so the list compares with SECTORS, which is smallest first.
        Collections.sort(radii);
        return radii;
    }
}
