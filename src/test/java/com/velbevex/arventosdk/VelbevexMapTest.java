package com.velbevex.arventosdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.location.Location;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.TileOverlay;
import com.velbevex.arventosdk.map.CachingUrlTileProvider;
import com.velbevex.arventosdk.map.VelbevexMap;
import com.velbevex.arventosdk.models.ArvClusterIconConstructor;
import com.velbevex.arventosdk.models.ArvLocation;
import com.velbevex.arventosdk.models.ArvMapLayer;
import com.velbevex.arventosdk.models.ArvMapObject;
import com.velbevex.arventosdk.models.ArvMapObjectCluster;
import com.velbevex.arventosdk.models.ArvMapType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VelbevexMapTest {
    private FragmentActivity activity;
    private GoogleMap googleMap;
    private final List<String> events = new ArrayList<>();
    private final VelbevexMapDelegate delegate = new VelbevexMapDelegate() {
        public void velbevexMapOnMapObjectSelected(ArvMapObject mapObject) {
            events.add("selected " + mapObject.getId());
        }

        public void velbevexMapOnMapObjectDeselected(ArvMapObject mapObject) {
            events.add("deselected " + (mapObject == null ? null : mapObject.getId()));
        }

        public void velbevexMapOnMapSingleTapped(ArvLocation location) {
            events.add("tapped " + location.getLatitude() + "," + location.getLongitude());
        }

        public void velbevexMapOnMapLongPressed(ArvLocation location) {
        }

        public void velbevexMapShowCurrenLocationPressed(boolean isLocationSuccess, boolean isGpsEnable, Location location) {
        }
    };

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(FragmentActivity.class);
        SupportMapFragment fragment = new SupportMapFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        fragment.getMapAsync(map -> googleMap = map);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ArvMapObject object(String id, double latitude, double longitude) {
        ArvMapObject mapObject = new ArvMapObject(id, 1f);
        mapObject.setCoordinate(latitude, longitude);
        mapObject.setTitle(id);
        mapObject.setIconBitmap(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        return mapObject;
    }

    private List<Marker> markersOf(String id) {
        List<Marker> markers = new ArrayList<>();
        for (Marker marker : googleMap.getMarkers()) {
            if (id.equals(marker.getTag())) {
                markers.add(marker);
            }
        }
        return markers;
    }

    @Test
    public void objectsOfALayerStandAtTheirPositionsAndMoveWithTheObject() {
        VelbevexMap velbevexMap = new VelbevexMap(googleMap, delegate, null, activity);
        ArvMapObject car = object("car", 41.01, 28.97);
        velbevexMap.addMapObject(car, 1);
        velbevexMap.addMapObject(object("van", 39.9, 32.85), 1);

        List<Marker> carMarkers = markersOf("car");
        assertEquals("icon and label", 2, carMarkers.size());
        assertEquals(41.01, carMarkers.get(0).getPosition().latitude, 1e-9);
        assertEquals(28.97, carMarkers.get(0).getPosition().longitude, 1e-9);
        assertEquals(1, markersOf("van").size() - 1);

        car.setCoordinate(41.02, 28.99);
        for (Marker marker : markersOf("car")) {
            assertEquals(41.02, marker.getPosition().latitude, 1e-9);
            assertEquals(28.99, marker.getPosition().longitude, 1e-9);
        }
        assertSame(car, velbevexMap.getMapObjectById("car"));

        int shortTitle = car.getLabelBitmap().getWidth();
        car.setTitle("car, 54 km/h");
        assertTrue("the label is the new title's", car.getLabelBitmap().getWidth() > shortTitle);
    }

    @Test
    public void markerAndMapTapsReachTheDelegate() {
        VelbevexMap velbevexMap = new VelbevexMap(googleMap, delegate, null, activity);
        ArvMapObject car = object("car", 41.01, 28.97);
        car.setInfoView(new View(activity));
        velbevexMap.addMapObject(car, 1);

        googleMap.tap(markersOf("car").get(0));
        googleMap.tap(new LatLng(40.5, 29.5));
        assertEquals(List.of("deselected null", "selected car", "deselected car", "tapped 40.5,29.5"), events);
    }

    @Test
    public void mapTypePutsItsTileOverlayInPlaceOfTheLastOne() {
        VelbevexMap velbevexMap = new VelbevexMap(googleMap, delegate, null, activity);
        velbevexMap.setMapType(ArvMapType.GoogleMap);
        velbevexMap.setMapType(ArvMapType.GoogleHybrid);
        List<TileOverlay> overlays = googleMap.getTileOverlays();
        assertEquals(1, overlays.size());
        assertEquals(ArvMapType.GoogleHybrid, ((CachingUrlTileProvider) overlays.get(0).getTileProvider()).getMapType());
        assertEquals(GoogleMap.MAP_TYPE_NONE, googleMap.getMapType());
        assertEquals(ArvMapType.GoogleHybrid, velbevexMap.getMapType());
    }

    @Test
    public void nearObjectsClusterBelowZoomEighteenAndStandAloneAbove() {
        ArvMapLayer layer = new ArvMapLayer();
        layer.setIsClustered(true);
        layer.setClusterIconConstructor(new ArvClusterIconConstructor() {
            public void setClusteredObjects(ArrayList<ArvMapObject> clusteredObjects) {
            }

            public Bitmap getBitmap() {
                return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
            }
        });
        ArvMapObject first = object("a", 41.0100, 28.9700);
        layer.addMapObject(first);
        layer.addMapObject(object("b", 41.0101, 28.9701));
        layer.addMapObject(object("c", -33.86, 151.2));
        layer.addMapObject(object("a", 10, 10));

        List<ArvMapObject> clustered = layer.clusterForZoomLevel(10);
        assertEquals(2, clustered.size());
        ArvMapObjectCluster cluster = null;
        for (ArvMapObject mapObject : clustered) {
            if (mapObject instanceof ArvMapObjectCluster) {
                cluster = (ArvMapObjectCluster) mapObject;
            }
        }
        assertEquals(2, cluster.getMapObjects().size());
        assertEquals("2", cluster.getTitle());
        assertEquals(41.01005, cluster.getLatitude(), 1e-9);

        assertEquals(3, layer.clusterForZoomLevel(18).size());
        layer.removeMapObject(first);
        List<ArvMapObject> afterRemoval = layer.clusterForZoomLevel(10);
        assertEquals(2, afterRemoval.size());
        for (ArvMapObject mapObject : afterRemoval) {
            assertTrue(!(mapObject instanceof ArvMapObjectCluster));
        }
        assertNull(layer.getMapObjectById("a"));
    }
}
