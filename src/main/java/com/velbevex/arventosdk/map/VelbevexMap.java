/*
 * Wraps a GoogleMap to manage map objects grouped into numbered layers, base and traffic tile
 * overlays, and two Android views that float over the map at tracked coordinates. Adding or
 * removing objects changes a layer first. showMapObjectsOfLayer then takes the layer's drawn
 * clusters off the map, re-clusters the layer for the whole-number zoom, and records each drawn
 * object in mMarkers by id so that marker taps can be resolved back to objects. Marker and map
 * taps change mSelectedMapObject, notify every registered delegate, and show or hide the info
 * views. While each view is visible, a main-thread handler loop repositions it every 20 ms.
 */
package com.velbevex.arventosdk.map;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.velbevex.arventosdk.VelbevexMapDelegate;
import com.velbevex.arventosdk.R;
import com.velbevex.arventosdk.models.ArvCircle;
import com.velbevex.arventosdk.models.ArvClusterIconConstructor;
import com.velbevex.arventosdk.models.ArvLocation;
import com.velbevex.arventosdk.models.ArvMapLayer;
import com.velbevex.arventosdk.models.ArvMapObject;
import com.velbevex.arventosdk.models.ArvMapObjectCluster;
import com.velbevex.arventosdk.models.ArvMapObjectDelegate;
import com.velbevex.arventosdk.models.ArvMapObjectType;
import com.velbevex.arventosdk.models.ArvPolygon;
import com.velbevex.arventosdk.models.ArvPolyline;
import com.velbevex.arventosdk.utils.ArvLocationManager;
import com.velbevex.arventosdk.utils.LabelMaker;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VelbevexMap implements
        GoogleMap.OnMarkerClickListener,
        GoogleMap.OnMapClickListener,
        GoogleMap.OnMapLongClickListener,
        ArvMapObjectDelegate,
        GoogleMap.OnCameraIdleListener
{
    //region variables
    private static final int POPUP_POSITION_REFRESH_INTERVAL = 20;
    private GoogleMap mMap;
    /**
     * Set by onMarkerClick when the tapped marker resolves to an object, and cleared by
     * onMapClick; delegates receive it as the deselected object.
     */
    private ArvMapObject mSelectedMapObject;
    private boolean isTrafficOverlayActive;

    // Map & Map Objects
    private Map<String, ArvMapObject> mMarkers;
    /**
     * Maps a layer id to its layer; getMapLayer creates entries on first use, and nothing here
     * removes them.
     */
    private HashMap<Integer, ArvMapLayer> mMapLayers;
    private TileOverlay trafficTileOverlay;
    private TileOverlay velbevexMapTileOverlay;
    /**
     * Whole-number zoom last handled by onCameraIdle; it starts at 0, so the first idle at zoom 1
     * or more triggers a redraw.
     */
    private int mLastZoomLevel;
    /**
     * Base tile provider; it stays null until setMapType, and getMapType reports MAP_TYPE_NONE
     * while it is null.
     */
    private CachingUrlTileProvider mTileProvider;

    /**
     * View currently floated for the selection: either the object's own info view or the shared
     * cluster view.
     */
    private View mSelectedMapObjectView;
    /**
     * Pixel value from getObjectTopPosition, subtracted from Y so the window sits above the icon
     * rather than over it.
     */
    private int mSelectedMapObjectHeigth;
    /**
     * Map coordinate the selection window follows; each update converts it to a screen point.
     */
    private LatLng mSelectedMapObjectTrackedPosition;
    private Handler mSelectedMapObjectHandler;
    private MapObjectInfoWindowLayoutListener mSelectedMapObjectInfoWindowLayoutListener;
    /**
     * Half the view's width and its full height, written by the layout listener; an X offset of 0
     * is read as "not laid out yet".
     */
    private int mSelectedMapObjectInfoViewXOffset;
    private int mSelectedMapObjectInfoViewYOffset;

    private View mMapInfoView;
    private Handler mMapInfoHandler;
    private MapInfoViewPositionUpdaterRunnable mMapInfoViewPositionUpdaterRunnable;
    private MapInfoWindowLayoutListener mMapInfoWindowLayoutListener;
    private int mMapInfoViewXOffset;
    private int mMapInfoViewYOffset;
    /**
     * The map info updater does nothing while this is null.
     */
    private LatLng mMapInfoViewTrackedPosition;

    private View mClusterInfoView;

    private ArrayList<VelbevexMapDelegate> mDelegates = new ArrayList<>();
    private MapObjectViewPositionUpdaterRunnable mMapObjectPositionUpdaterRunnable;

    private Context mContext;

    /**
     * Last screen point applied to each view; updates are skipped while the projected point is
     * unchanged.
     */
    private int mSelectedMapObjectInfoViewLastXPosition = 0, mSelectedMapObjectInfoViewLastYPosition = 0;
    private int mMapInfoViewLastXPosition = 0, mMapInfoViewLastYPosition = 0;
    private ArvLocationManager mLocationManager;
    //endregion variables

    public VelbevexMap(GoogleMap map, VelbevexMapDelegate delegate, View clusterInfoView, Context context)
    {
        // The traffic flag starts false, so the first showTrafficLayer call adds the overlay.
        this.isTrafficOverlayActive = false;
        this.mMap = map;
        addMapDelegate(delegate);
        mContext = context;

        LabelMaker.init(context);

        // Compass, rotate gestures, the map toolbar and the my-location button are all turned off
        // on the wrapped map.
        mMap.getUiSettings().setCompassEnabled(false);
        mMap.getUiSettings().setRotateGesturesEnabled(false);
        mMap.getUiSettings().setMapToolbarEnabled(false);

        mMap.getUiSettings().setMyLocationButtonEnabled(false);

        // GoogleMap keeps one listener of each kind, so these calls replace any listeners set on
        // the map earlier.
        mMap.setOnCameraIdleListener(this);
        mMap.setOnMarkerClickListener(this);
        mMap.setOnMapClickListener(this);
        mMap.setOnMapLongClickListener(this);

        mLocationManager = new ArvLocationManager(context);

        mMapLayers = new HashMap();
        mMarkers = new HashMap();

        mClusterInfoView = clusterInfoView;

        // Both fields are still null here, so both blocks always run and start the position loops.
        // Each loop runs once right away and reschedules itself only while its view is visible;
        // with no view it stops until a show call runs it again.
        if(mSelectedMapObjectInfoWindowLayoutListener == null)
        {
            mSelectedMapObjectInfoWindowLayoutListener = new MapObjectInfoWindowLayoutListener();
            mSelectedMapObjectHandler = new Handler(Looper.getMainLooper());
            mMapObjectPositionUpdaterRunnable = new MapObjectViewPositionUpdaterRunnable();
            mSelectedMapObjectHandler.post(mMapObjectPositionUpdaterRunnable);
        }

        if(mMapInfoWindowLayoutListener == null)
        {
            mMapInfoWindowLayoutListener = new MapInfoWindowLayoutListener();
            mMapInfoHandler = new Handler(Looper.getMainLooper());
            mMapInfoViewPositionUpdaterRunnable = new MapInfoViewPositionUpdaterRunnable();
            mMapInfoHandler.post(mMapInfoViewPositionUpdaterRunnable);
        }
    }

    public ArvLocationManager getLocationManager() {return mLocationManager;}

    public void addMapDelegate(VelbevexMapDelegate delegate)
    {
        mDelegates.add(delegate);
    }

    public void removeMapDelegate(VelbevexMapDelegate delegate)
    {
        // remove drops only the first match, so a delegate added twice stays registered once.
        if(mDelegates.contains(delegate) == true) mDelegates.remove(delegate);
    }

    public GoogleMap getMap(){ return mMap; }

    public void setMapInfoView(View view)
    {
        mMapInfoView = view;
    }

    public void setInfoWindowAdapter(GoogleMap.InfoWindowAdapter infoWindowAdapter)
    {
        mMap.setInfoWindowAdapter(infoWindowAdapter);
    }

    public int getMinZoomLevel()
    {
        // The cast truncates toward zero, e.g. zoom 14.7 is reported as 14.
        return (int)mMap.getMinZoomLevel();
    }
    public void setMinZoomLevel(float level)
    {
        mMap.setMinZoomPreference(level);
    }

    public int getMaxZoomLevel()
    {
        return (int)mMap.getMaxZoomLevel();
    }
    public void setMaxZoomLevel(float level)
    {
        mMap.setMaxZoomPreference(level);
    }

    public int getZoomLevel()
    {
        return (int)mMap.getCameraPosition().zoom;
    }
    /**
     * Animates rather than jumps; getZoomLevel may return the old level until the animation ends.
     */
    public void setZoomLevel(int level)
    {
        mMap.animateCamera(CameraUpdateFactory.zoomTo(level));
    }

    /**
     * Returns pixel coordinates relative to the map view, not to the screen.
     */
    public Point getPointForLocation(ArvLocation location) { return mMap.getProjection().toScreenLocation(location.getCoordinate()); }

    public ArvLocation getMapCenter(){
        return new ArvLocation(mMap.getCameraPosition().target.latitude, mMap.getCameraPosition().target.longitude); }

    public void setMapCenter(ArvLocation location, boolean animate) {
        // A null location leaves the camera unchanged.
        if(location != null) {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude()));
            if(animate) mMap.animateCamera(cameraUpdate);
            else mMap.moveCamera(cameraUpdate);
        }
    }

    public void setMapCenter(ArvLocation location, int zoomLevel, boolean animate)
    {
        // -1 means keep the current zoom. Otherwise the zoom is applied at once with moveCamera
        // even when animate is true, and only the re-centre is animated.
        if(zoomLevel != -1) {
            CameraUpdate cameraUpdate = CameraUpdateFactory.zoomTo(zoomLevel);
            mMap.moveCamera(cameraUpdate);
        }
        setMapCenter(location, animate);
    }

    public void fitToScreen(int mapLayerId)
    {
        // An unknown layer id creates an empty layer, which leads to no camera change.
        ArvMapLayer mapLayer = getMapLayer(mapLayerId);
        ArrayList<ArvMapObject> mapObjects = mapLayer.getMapObjects();

        fitToScreen(mapObjects);
    }

    public void fitToScreen(ArrayList<ArvMapObject> arvMapObjects)
    {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        for (ArvLocation obj : arvMapObjects)
        {
            // The loop variable is an ArvLocation, so every ArvMapObject is used through its
            // coordinate.
            builder.include(obj.getCoordinate());
        }

        // LatLngBounds.Builder.build throws IllegalStateException when no point was included, so
        // an empty list must skip it. The 180 is padding in pixels around the fitted bounds.
        if(arvMapObjects != null && arvMapObjects.size() > 0)
        {
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 180);
            mMap.animateCamera(cu);
        }
    }

    public ArvMapObject getMapObjectById(String tag)
    {
        // Searches every layer, and the first layer holding the id wins; returns null when no
        // layer has it.
        ArvMapLayer mapLayer = getMapLayerOfMapObjectId(tag);

        return mapLayer != null ? mapLayer.getMapObjectById(tag) : null;
    }

    public void addMapObject(ArvMapObject mapObject, int layer) {
        ArvMapLayer mapLayer = getMapLayer(layer);

        mapLayer.addMapObject(mapObject);

        // Redraws the whole layer after a single add. addMapObjects adds its batch first and
        // redraws once.
        showMapObjectsOfLayer(layer);
    }

    public void addMapObjects(List<ArvMapObject> mapObjects, int layer) {
        for(ArvMapObject object : mapObjects) {
            // getMapLayer is called on each pass but returns the same layer after the first call.
            ArvMapLayer mapLayer = getMapLayer(layer);

            mapLayer.addMapObject(object);
        }
        showMapObjectsOfLayer(layer);
    }

    public void deselectMapObject(ArvMapObject mapObject) {
        if(mapObject != null) mapObject.setSelected(false);
    }

    public void startTrackingMapObject(ArvMapObject mapObject) {
        mMap.animateCamera(CameraUpdateFactory.newLatLng(mapObject.getCoordinate()));
    }

    public void endTrackingMapObject(ArvMapObject mapObject) {
    }

    public void removeMapObject(ArvMapObject mapObject, int layer) {
        ArvMapLayer mapLayer = getMapLayer(layer);
        // The redraw afterwards takes the removed object's drawn cluster off the map along with
        // the others.
        mapLayer.removeMapObject(mapObject);
        showMapObjectsOfLayer(layer);
    }

    public void removeMapObjects(List<ArvMapObject> mapObjects, int layer) {
        ArvMapLayer mapLayer = getMapLayer(layer);

        for(ArvMapObject object : mapObjects)
        {
            mapLayer.removeMapObject(object);
        }

        showMapObjectsOfLayer(layer);
    }

    public void removeMapObjectById(String objectId, int layer) {
        // The object is found across all layers, but it is removed only from the given layer and
        // only that layer is redrawn.
        ArvMapObject marker = getMapObjectById(objectId);
        ArvMapLayer mapLayer = getMapLayer(layer);

        mapLayer.removeMapObject(marker);

        showMapObjectsOfLayer(layer);
    }

    public void removeAllMapObjectsFromAllLayers() {
        // removeAllMapObjectsFromLayer passes an existing key, so getMapLayer does not add to
        // mMapLayers during this iteration.
        for (Map.Entry<Integer, ArvMapLayer> entry : mMapLayers.entrySet()) {
            removeAllMapObjectsFromLayer(entry.getKey());
        }
    }

    public void removeAllMapObjectsFromLayer(int layer) {
        ArvMapLayer mapLayer = getMapLayer(layer);

        // The drawn clusters are taken off the map and out of mMarkers before the layer's data is
        // cleared; otherwise their markers would stay on screen with no object behind them.
        ArrayList<ArvMapObject> mapObjects = mapLayer.getMapObjectClusters();
        for(int i=0; i<mapObjects.size(); i++)
        {
            mMarkers.remove(mapObjects.get(i).getId());
            mapObjects.get(i).removeSelfFromMap();
        }

        mapLayer.removeAllMapObjects();
    }

    public void addCircle(ArvCircle arvCircle)
    {
        arvCircle.addSelfToMap(mMap);
    }
    public void removeCircle(ArvCircle arvCircle) {
        // removeCircle and removePolygon do nothing when the shape was never added.
        if(arvCircle.getCircle() != null) {
            arvCircle.getCircle().remove();
        }
    }

    public void addPolyline(ArvPolyline arvPolyline){

        arvPolyline.setPolyLine(mMap);
    }

    public void removePolyline(ArvPolyline arvPolyline) {
        arvPolyline.getPolyLine().remove();
    }

    public void addPolygon(ArvPolygon polygon) {
        polygon.addSelfToMap(mMap);
    }

    public void removePolygon(ArvPolygon polygon) {
        if(polygon.getPolygon() != null)
            polygon.getPolygon().remove();
    }

    public void showCurrentLocation()
    {
        // The first call's result is discarded; the loop calls getLocation again for each
        // delegate.
        mLocationManager.getLocation();

        for(VelbevexMapDelegate delegate : mDelegates)
            delegate.velbevexMapShowCurrenLocationPressed(true, mLocationManager.canGetLocation(), mLocationManager.getLocation());
    }

    public void hideCurrentLocation()
    {
        // Sends false for both flags and a null location, so delegates can tell a hide from a
        // show.
        for(VelbevexMapDelegate delegate : mDelegates)
            delegate.velbevexMapShowCurrenLocationPressed(false, false,null);
    }

    public int getMapType() {
        return mTileProvider == null ? GoogleMap.MAP_TYPE_NONE: mTileProvider.getMapType();
    }

    public void setMapType(int mapType) {
        // Order matters: the previous base overlay is removed first, Google's own tiles are turned
        // off, the zoom range is set to 0 to 18.9, then a new 256x256 caching provider is added at
        // z-index 10.
        clearTiles();
        mMap.setMapType(GoogleMap.MAP_TYPE_NONE);
        setMaxZoomLevel(18.9f);
        setMinZoomLevel(0.0f);
        mTileProvider = new CachingUrlTileProvider(mContext, 256, 256, mapType);
        velbevexMapTileOverlay = mMap.addTileOverlay(new TileOverlayOptions().zIndex(10.0f).tileProvider(mTileProvider));
    }

    public void showTrafficLayer(){
        // The flag stops repeated calls from stacking several traffic overlays.
        if(!isTrafficOverlayActive) {

            CachingUrlTileProvider trafficTileProvider = new CachingUrlTileProvider(mContext, 256,
                    256, 5);

            // z-index 2000 puts traffic above the base overlay at 10.
            trafficTileOverlay = mMap.addTileOverlay(new TileOverlayOptions().zIndex(2000.0f).tileProvider(trafficTileProvider));
            isTrafficOverlayActive = true;
        }

    }

    public void hideTrafficLayer(){
        // Once removed, the overlay cannot be shown again; showTrafficLayer builds a new one.
        if(trafficTileOverlay != null) {
            trafficTileOverlay.remove();
            trafficTileOverlay.clearTileCache();
            isTrafficOverlayActive = false;
        }
    }

    public boolean isTrafficOverlayActive(){
        return isTrafficOverlayActive;
    }

    /**
     * Clustering settings are stored on the layer and take effect at its next redraw.
     */
    public boolean isClusteredForLayer(int layerId) { return getMapLayer(layerId).isClustered(); }
    public void setIsClustered(boolean isClustered, int layerId) {
        getMapLayer(layerId).setIsClustered(isClustered);
    }

    public void setClusterImageConstructor(ArvClusterIconConstructor clusterIconConstructor, int layerId) {
        getMapLayer(layerId).setClusterIconConstructor(clusterIconConstructor);
    }

    //region Private methods
    private ArvMapLayer getMapLayer(int layerId)
    {
        // Lazy creation means any read by id, including isClusteredForLayer, registers a new empty
        // layer.
        if(mMapLayers.containsKey(layerId) == false)
        {
            mMapLayers.put(layerId, new ArvMapLayer());
        }

        return mMapLayers.get(layerId);
    }

    private ArvMapLayer getMapLayerOfMapObjectId(String mapObjectId)
    {
        ArvMapLayer mapLayer = null;

        for (ArvMapLayer layer : mMapLayers.values()) {
            if(layer.getMapObjectById(mapObjectId) != null){
                mapLayer = layer;
                break;
            }
        }

        return  mapLayer;
    }

    private void showMapObjectsOfLayer(int layer)
    {
        ArvMapLayer mapLayer = getMapLayer(layer);
        // These are the objects drawn by the previous pass. They are removed first so that
        // re-clustering does not leave stale markers behind.
        ArrayList<ArvMapObject> clusters = mapLayer.getMapObjectClusters();

        for(int i=0; i<clusters.size(); i++)
        {
            clusters.get(i).removeSelfFromMap();
            mMarkers.remove(clusters.get(i).getId());
        }

        // Clusters at the truncated zoom, e.g. 12.9 is treated as 12.
        ArrayList<ArvMapObject> mapObjectsInThisZoomLevel = mapLayer.clusterForZoomLevel(getZoomLevel());

        for(int i=0; i < mapObjectsInThisZoomLevel.size(); i++)
        {
            // Passing this as the ArvMapObjectDelegate routes circle changes back to
            // arvMapObjectDidUpdateCircle. A later object with the same id overwrites the mMarkers
            // entry.
            mapObjectsInThisZoomLevel.get(i).addSelfToMap(mMap, this);
            mMarkers.put(mapObjectsInThisZoomLevel.get(i).getId(), mapObjectsInThisZoomLevel.get(i));
        }
    }

    private void clearTiles() {
        if(velbevexMapTileOverlay != null) velbevexMapTileOverlay.remove();
    }

    private void showMapObjectsOfAllLayers()
    {
        for (Map.Entry<Integer, ArvMapLayer> entry : mMapLayers.entrySet()) {
            // Only clustered layers are redrawn on zoom change; unclustered layers keep their
            // markers as they are.
            if(entry.getValue().isClustered() == true)
                showMapObjectsOfLayer(entry.getKey());
        }
    }
    //endregion Private methods

    //region Implement OnMarkerClickListener
    public ArvMapObject getMapObjectByMarker(Marker marker) {
        ArvMapObject mapObject = null;

        // The marker's tag is used as the mMarkers key, so markers whose tag is not a drawn
        // object's id resolve to null.
        if(mMarkers.containsKey(marker.getTag()))
            mapObject = mMarkers.get(marker.getTag());

        return mapObject;
    }

    @Override
    public boolean onMarkerClick(Marker marker)
    {
        // Hide our custom info windows.
        hideMapObjectInfoWindow();
        hideMapInfoWindow();

        // Returning true tells GoogleMap the tap is handled, which skips its default centring and
        // built-in info window. A feature with no info view returns false and gets that default
        // behaviour; an unknown marker or a cluster returns true.
        boolean isSelected = true;
        // Remove focus from last selected object
        ArvMapObject lastSelectedObject = getSelectedMapObject();
        // Clears focus on the previous selection before the new tap is resolved.
        if(lastSelectedObject != null && lastSelectedObject.isFocused()) {
            lastSelectedObject.setFocused(false);
        }

        ArvMapObject mapObject = getMapObjectByMarker(marker);

        if(mapObject != null) {

            // Deselect last selected object.
            for (VelbevexMapDelegate delegate : mDelegates) {
                // Delegates receive the previous selection, which may be null, because
                // mSelectedMapObject is replaced only after this loop.
                delegate.velbevexMapOnMapObjectDeselected(getSelectedMapObject());
            }

            Marker iconMarker = mapObject.getIconMarker();
            mSelectedMapObject = mapObject;

            // Check object types
            if(iconMarker != null && mapObject.getObjectType() == ArvMapObjectType.otFeature)
            {
                // Check for info wind views of object.
                if(mapObject.getInfoView() != null)
                {
                    // Let delegates know that an object has been selected.
                    for (VelbevexMapDelegate delegate : mDelegates) {
                        delegate.velbevexMapOnMapObjectSelected(mapObject);
                    }

                    // Show map object info window.
                    showMapObjectInfoWindow(mapObject);

                    // Check the integrity of the marker.
                    isSelected = iconMarker.equals(marker) && mapObject.getInfoView() != null;
                }
                else
                    isSelected = false;
            }
            else if(iconMarker != null & mapObject.getObjectType() == ArvMapObjectType.otClusterFeature)
            {
                // The cluster view is filled with the cluster's members and then positioned above
                // the cluster's coordinate.
                showClusterObjectInfoWindow((ArvMapObjectCluster) mapObject);
            }
            else{
                isSelected = false;
            }
        }

        return isSelected;
    }


    private void showClusterObjectInfoWindow(ArvMapObjectCluster obj)
    {
        // The one shared cluster view is reused for every cluster tap, and its contents are
        // rebuilt each time.
        mSelectedMapObjectView = mClusterInfoView;

        insertClusterItemsToWindow(obj);

        // The fields are set before showMapObjectInfoWindow because the updater it runs reads
        // them.
        mSelectedMapObjectHeigth = obj.getObjectTopPosition();

        mSelectedMapObjectTrackedPosition = obj.getCoordinate();

        showMapObjectInfoWindow();

        mSelectedMapObjectView.getViewTreeObserver().addOnGlobalLayoutListener(mSelectedMapObjectInfoWindowLayoutListener);
    }

    public static float convertDpToPixel(int dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // E.g. 300 dp at a density of 2.0 gives 600 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }

    private void insertClusterItemsToWindow(ArvMapObjectCluster obj)
    {
        // Assumes the first child of the cluster view is a FlexboxLayout; its old items are
        // cleared before the new ones are added.
        FlexboxLayout flexboxLayout = (FlexboxLayout) ( (ViewGroup) mSelectedMapObjectView ).getChildAt(0);
        flexboxLayout.removeAllViews();

        LayoutInflater layoutInflater = LayoutInflater.from(mContext);

        // More than 3 items get a fixed width of 300 dp so the flexbox wraps them into rows; 3 or
        // fewer let the view wrap its content.
        if(obj.getMapObjects().size() > 3)
        {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) convertDpToPixel(300, mContext), ViewGroup.LayoutParams.WRAP_CONTENT);
            mSelectedMapObjectView.setLayoutParams(layoutParams);
        }
        else
        {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mSelectedMapObjectView.setLayoutParams(layoutParams);
        }

        for (ArvMapObject object : obj.getMapObjects())
        {
            // The parent is passed only to resolve layout params; false keeps the item unattached
            // until it is added to the flexbox.
            RelativeLayout relativeLayout = (RelativeLayout) layoutInflater.inflate(R.layout.cluster_image
                    , (ViewGroup) mSelectedMapObjectView, false);

            ImageView icon = relativeLayout.findViewById(R.id.cluster_item_icon);
            ImageView label = relativeLayout.findViewById(R.id.cluster_item_label);

            icon.setImageBitmap(object.getIconBitmap());
            label.setImageBitmap(object.getLabelBitmap());

            flexboxLayout.addView(relativeLayout);
        }
    }

    @Override
    public void onMapClick(LatLng latLng)
    {
        // Hide our custom info windows.
        hideMapObjectInfoWindow();
        hideMapInfoWindow();

        // The tapped point is wrapped as an ArvLocation for the delegates.
        ArvLocation region = new ArvLocation();
        region.setCoordinate(latLng.latitude,latLng.longitude);

        for(VelbevexMapDelegate delegate : mDelegates) {
            // Passes the object last set by onMarkerClick; it is cleared below, so a later tap
            // deselects nothing again.
            delegate.velbevexMapOnMapObjectDeselected(getSelectedMapObject());
            delegate.velbevexMapOnMapSingleTapped(region);
        }
        // Clearing the selection makes the next tap report a null deselection.
        mSelectedMapObject = null;
    }

    /**
     * Long presses are received but ignored.
     */
    @Override
    public void onMapLongClick(LatLng latLng) {

    }
    //endregion  Implement OnMarkerClickListener

    private ArvMapObject getSelectedMapObject()
    {
        return mSelectedMapObject;
    }

    //region Custom info window stuff
    public void showMapObjectInfoWindow()
    {
        // Only when the view becomes visible is the tracked position re-read from the selected
        // object's icon marker.
        if(this.mSelectedMapObjectView != null && this.mSelectedMapObjectView.getVisibility() != View.VISIBLE)
        {
            this.mSelectedMapObjectView.setVisibility(View.VISIBLE);
            selectedDeviceInfoWindow();
        }

        // Runs the updater now. It positions the view and, while the view is visible, keeps
        // rescheduling itself every 20 ms.
        mMapObjectPositionUpdaterRunnable.run();
    }
    public void showMapObjectInfoWindow(ArvMapObject mapObject)
    {
        // The view, height and coordinate are stored before the show call, because the updater
        // reads all three.
        mSelectedMapObjectView = mapObject.getInfoView();

        mSelectedMapObjectHeigth = mapObject.getObjectTopPosition();

        mSelectedMapObjectTrackedPosition = mapObject.getCoordinate();

        showMapObjectInfoWindow();

        // Removed first, so showing the same view again does not register the listener twice.
        mSelectedMapObjectView.getViewTreeObserver().removeOnGlobalLayoutListener(mSelectedMapObjectInfoWindowLayoutListener);
        mSelectedMapObjectView.getViewTreeObserver().addOnGlobalLayoutListener(mSelectedMapObjectInfoWindowLayoutListener);
    }

    public void hideMapObjectInfoWindow()
    {
        // Setting the view to GONE also ends its position loop, since the loop reschedules only
        // while the view is visible.
        if(this.mSelectedMapObjectView != null && this.mSelectedMapObjectView.getVisibility() == View.VISIBLE)
            this.mSelectedMapObjectView.setVisibility(View.GONE);
    }

    public void showMapInfoWindow()
    {
        // The map info loop is started only when the view goes from hidden to visible;
        // hideMapInfoWindow ends it.
        if(this.mMapInfoView != null && this.mMapInfoView.getVisibility() != View.VISIBLE)
        {
            this.mMapInfoView.setVisibility(View.VISIBLE);
            mMapInfoViewPositionUpdaterRunnable.run();
        }
    }

    public void hideMapInfoWindow()
    {
        if(this.mMapInfoView != null && this.mMapInfoView.getVisibility() == View.VISIBLE)
            this.mMapInfoView.setVisibility(View.GONE);
    }

    public void selectedDeviceInfoWindow()
    {
        // Uses the icon marker's live position rather than the object's stored coordinate. For a
        // cluster tap, the selection is the cluster itself.
        if(getSelectedMapObject() != null && getSelectedMapObject().getIconMarker() != null) {
            mSelectedMapObjectTrackedPosition = getSelectedMapObject().getIconMarker().getPosition();
            updateMapObjectPosition();
        }
    }

    @Override
    public void arvMapObjectDidUpdateCircle(ArvMapObject arvMapObject) {

        // The circle is added to or removed from the map to match the object's shown flag.
        if(arvMapObject.isCircleShown())
            addCircle(arvMapObject.getCircle());
        else
            removeCircle(arvMapObject.getCircle());
    }

    @Override
    public void onCameraIdle()
    {
        // Compares whole-number zooms: e.g. 12.3 to 12.8 stays at 12 and does nothing, while 12.8
        // to 13.1 redraws the clustered layers.
        if(mLastZoomLevel != (int) mMap.getCameraPosition().zoom)
        {
            mLastZoomLevel = (int) mMap.getCameraPosition().zoom;
            showMapObjectsOfAllLayers();
        }
    }

    /**
     * The offsets centre the view horizontally and put its bottom edge on the tracked point.
     */
    private class MapInfoWindowLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        @Override
        public void onGlobalLayout() {

            mMapInfoViewXOffset = mMapInfoView.getWidth() / 2;
            mMapInfoViewYOffset = mMapInfoView.getHeight();
        }
    }

    /**
     * Example: point (500, 800) with a 200x100 view gives X 400 and Y 700, so the view's bottom
     * centre sits on the point.
     */
    private class MapInfoViewPositionUpdaterRunnable implements Runnable
    {
        @Override
        public void run() {
            if(mMapInfoViewTrackedPosition != null && mMapInfoView != null
                    && mMapInfoView.getVisibility() == View.VISIBLE)
            {
                Point mapPoint = mMap.getProjection().toScreenLocation(mMapInfoViewTrackedPosition);

                // Called directly on each tick, so the offsets follow size changes of the view.
                mMapInfoWindowLayoutListener.onGlobalLayout();

                if(mMapInfoViewLastXPosition != mapPoint.x || mMapInfoViewLastYPosition != mapPoint.y)
                {
                    mMapInfoView.setX(mapPoint.x - mMapInfoViewXOffset);
                    mMapInfoView.setY(mapPoint.y - mMapInfoViewYOffset);

                    mMapInfoViewLastXPosition = mapPoint.x;
                    mMapInfoViewLastYPosition = mapPoint.y;
                }
            }

            // Once the view is hidden, no new post is made and the chain ends until
            // showMapInfoWindow restarts it.
            if(mMapInfoView != null && mMapInfoView.getVisibility() == View.VISIBLE)
                mMapInfoHandler.postDelayed(this, POPUP_POSITION_REFRESH_INTERVAL);
        }
    }

    private class MapObjectViewPositionUpdaterRunnable implements Runnable
    {
        @Override
        public void run() {

            if(mSelectedMapObjectView != null && mSelectedMapObjectView.getVisibility() == View.VISIBLE)
            {
                // A fresh instance is posted before updating, so the chain continues as long as
                // the view stays visible.
                mSelectedMapObjectHandler.postDelayed(new MapObjectViewPositionUpdaterRunnable(), POPUP_POSITION_REFRESH_INTERVAL);
            }

            updateMapObjectPosition();
        }
    }

    public void updateMapObjectPosition()
    {
        if(mSelectedMapObjectTrackedPosition != null && mSelectedMapObjectView != null
                && mSelectedMapObjectView.getVisibility() == View.VISIBLE)
        {
            // Example: point (500, 800), a 300x120 view and a height of 60 give X 350 and Y 620.
            Point mapPoint = mMap.getProjection().toScreenLocation(mSelectedMapObjectTrackedPosition);

            mSelectedMapObjectInfoWindowLayoutListener.onGlobalLayout();

            // The view has not been laid out yet; retry shortly.
            if(mSelectedMapObjectInfoViewXOffset == 0)
            {
                // new Handler() binds to the calling thread's looper; the calls here come from
                // main-thread handlers and map callbacks. Retries repeat every 100 ms while the
                // width is still 0 and the view is visible.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateMapObjectPosition();
                    }
                }, 100);
            }
            else if(mSelectedMapObjectInfoViewLastXPosition != mapPoint.x ||
                    mSelectedMapObjectInfoViewLastYPosition != mapPoint.y)
            {
                mSelectedMapObjectView.setX(mapPoint.x - mSelectedMapObjectInfoViewXOffset);
                mSelectedMapObjectView.setY(mapPoint.y - mSelectedMapObjectInfoViewYOffset - mSelectedMapObjectHeigth);

                mSelectedMapObjectInfoViewLastXPosition = mapPoint.x;
                mSelectedMapObjectInfoViewLastYPosition = mapPoint.y;
            }
        }
    }

    /**
     * Reads whatever view is currently selected, which may not be the view the listener was
     * registered on, since one listener is shared.
     */
    private class MapObjectInfoWindowLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        @Override
        public void onGlobalLayout() {

            mSelectedMapObjectInfoViewXOffset = mSelectedMapObjectView.getWidth() / 2;
            mSelectedMapObjectInfoViewYOffset = mSelectedMapObjectView.getHeight();
        }
    }
    //endregion Custom info window stuff
}
