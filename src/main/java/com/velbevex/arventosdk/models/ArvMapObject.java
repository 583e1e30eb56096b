/*
 * Represents one map feature as a stack of Google Maps markers on a single coordinate: an icon
 * marker, a rotated course marker drawn just below it, an optional text label under the icon, and
 * two hidden alarm markers that appear once alarm icons are set. Setters called before
 * addSelfToMap only store bitmaps, title, anchor, z-index and visibility, and addSelfToMap builds
 * the markers from them. Setters called after it also update the live markers. setCoordinate moves
 * every attached marker and the circle together. removeSelfFromMap removes most markers but only
 * hides the alarm markers, so a later addSelfToMap can reuse them.
 */
package com.velbevex.arventosdk.models;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import com.velbevex.arventosdk.R;
import com.velbevex.arventosdk.utils.LabelMaker;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterItem;

import java.util.UUID;

public class ArvMapObject extends ArvLocation implements ClusterItem {

    /**
     * Anchors are fractions of the marker bitmap: 0.5 puts the bitmap's centre on the coordinate,
     * 1.0 puts its bottom edge there.
     */
    public static final float ANCHOR_CENTER = 0.5f;
    public static final float ANCHOR_BOTTOM = 1.0f;

    private final static float LABEL_MARGING_TOP_AS_DP = 1.0f;
    /**
     * Tag values kept on the alarm markers: "off" when created, "on" once an alarm icon has been
     * set, which lets addSelfToMap show them again after a remove.
     */
    private final static String TAG_ALARM_ON="on";
    private final static String TAG_ALARM_OFF="off";

    /**
     * marker on top of icon marker to display label
     */
    private Marker mLabelMarker;
    private Bitmap mLabelBitmap;
    private float mLabeMarginTopAsPx;
    private Marker mIconMarker;
    private Bitmap mIconBitmap;
    private float mLabelHeight;
    private float mIconHeight;
    /**
     * Base z-index. The course marker is drawn at this value minus 2, and setSelected raises the
     * icon to +2 and the label to +3.
     */
    private float mZIndex = 11;
    /**
     * An empty title means addSelfToMap creates no label marker.
     */
    private String mTitle = "";
    private Marker mCourseMarker;
    private Bitmap mCourseBitmap;
    private boolean mCourseVisibility;
    private boolean isFocused = false;
    private float mAnchorX = ANCHOR_CENTER;
    private float mAnchorY = ANCHOR_CENTER;
    private ArvMapObjectDelegate mDelegate;
    /**
     * Set only through isObjectCluster. It stops addSelfToMap from creating a label marker and
     * setTitle from updating one.
     */
    private boolean isClustered = false;
    private ArvCircle mCircle;
    private ArvPolygon mPolygon;
    private boolean isCircleShown,isSelected;
    /**
     * Package-private so ArvMapObjectCluster can switch the alarm markers off before the object is
     * added to a map.
     */
    boolean isAlarmMarkersVisible=true;
    /**
     * Identifier returned by getId and addSelfToMap, and written as the tag of the icon and label
     * markers.
     */
    private String mTag;
    private Marker mLeftAlarmMarker,mRightAlarmMarker;
    private Marker mEmergencyCircleMarker;
    private boolean  mIsEmergency=false;
    private View mInfoView;

    public ArvMapObjectType getObjectType() {
        return ArvMapObjectType.otFeature;
    }


    public ArvMapObject(float anchorY) {
        super();
        // A random UUID serves as the identifier when none is given.
        mTag = UUID.randomUUID().toString();
        init(anchorY);
    }

    /**
     * @param identifier a uniquie string, can be used to reference features
     * @param anchorY
     */
    public ArvMapObject(String identifier, float anchorY) {
        super();
        mTag = identifier;
        init(anchorY);
    }


    private void init(float anchorY) {
        mAnchorY = anchorY;
        // Converts 1 dp to pixels using the system display metrics rather than a Context's. For
        // example, density 3 gives 3 px.
        mLabeMarginTopAsPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, LABEL_MARGING_TOP_AS_DP, Resources.getSystem().getDisplayMetrics());
        // The circle starts with radius 0, centred on whatever coordinate the ArvLocation holds at
        // construction. setCoordinate keeps it centred later.
        mCircle=new ArvCircle(getPosition(),0);
    }

    /**
     * Returns null only for a null title. An empty title still yields a bitmap here, so callers
     * check isEmpty themselves.
     */
    protected Bitmap getLabelMarkerIcon() {
        if (mTitle != null)
            return LabelMaker.instance().make(false, mTitle);
        else
            return null;
    }


    /**
     * Works only after addSelfToMap has created the icon marker, and it replaces mTag on that
     * marker. A null tag makes removeSelfFromMap skip removing the icon.
     */
    public void setTag(Object tag) {
        mIconMarker.setTag(tag);
    }

    /**
     * Creates the icon marker first, then the course marker, then the label and alarm markers.
     * Calling it again adds new icon, course and label markers. Alarm markers are created only
     * once and are shown again only if they are tagged "on".
     */
    public String addSelfToMap(GoogleMap googleMap, ArvMapObjectDelegate delegate) {
        mDelegate = delegate;

        mIconMarker = googleMap.addMarker(getIconMarkerOptions());
        mCourseMarker=googleMap.addMarker(getCourseMarkerOptions());
        mIconMarker.setTag(mTag);
        if (!mTitle.isEmpty() && !isClustered) {
            mLabelMarker = googleMap.addMarker(getLabelMarkerOptions(getLabelMarkerIcon()));
            mLabelMarker.setTag(mTag);
        }
        // New alarm markers start hidden and tagged "off" until setLeftAlarmIcon or
        // setRightAlarmIcon gives them a bitmap.
        if(isAlarmMarkersVisible) {
            setLeftAlarmMarker(googleMap);
            setRightAlarmMarker(googleMap);
        }

        return mTag;
    }

    public void removeSelfFromMap() {

        if (mIconMarker != null && mIconMarker.getTag()!=null) {
            mIconMarker.remove();
        }
        if (mCourseMarker != null) {
            mCourseMarker.remove();
        }

        if (mLabelMarker != null) {
            mLabelMarker.remove();
        }

        if (mEmergencyCircleMarker!= null) {
            mEmergencyCircleMarker.remove();
        }

        // Alarm markers are hidden, not removed, and the marker fields are never cleared, so a
        // later addSelfToMap reuses them.
        if (mLeftAlarmMarker!= null) {
            mLeftAlarmMarker.setVisible(false);
        }
        if (mRightAlarmMarker != null) {
            mRightAlarmMarker.setVisible(false);
        }

        // Removes the drawn circle only if one exists on the map.
        if (mCircle != null && mCircle.getCircle()!=null) {
            mCircle.getCircle().remove();
        }
    }

    /**
     * Records the icon height that getLabelAnhorY needs. Without a bitmap, a transparent drawable
     * is used and mIconHeight keeps its previous value.
     */
    private MarkerOptions getIconMarkerOptions() {

        MarkerOptions markerOptions = new MarkerOptions();
        if (mIconBitmap != null) {
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(mIconBitmap));
            mIconHeight = mIconBitmap.getHeight();
        } else
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.transparent_mapobject));
        markerOptions.flat(true);
        markerOptions.anchor(mAnchorX, mAnchorY);
        markerOptions.position(getCoordinate());
        markerOptions.zIndex(mZIndex);
        return markerOptions;

    }
    /**
     * Rotated by the stored course and shown only if mCourseVisibility was set beforehand.
     */
    private MarkerOptions getCourseMarkerOptions() {

        MarkerOptions markerOptions = new MarkerOptions();
        if (mCourseBitmap != null) {
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(mCourseBitmap));
        } else
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.transparent_mapobject));
        markerOptions.flat(true);
        markerOptions.anchor(mAnchorX,mAnchorY);
        markerOptions.position(getCoordinate());
        markerOptions.rotation((float) getCourse());
        markerOptions.zIndex(mZIndex-2);
        markerOptions.visible(mCourseVisibility);
        return markerOptions;

    }

    private MarkerOptions getLabelMarkerOptions(Bitmap bitmap) {

        // Stores the label bitmap and its height before computing the anchor, because
        // getLabelAnhorY divides by mLabelHeight.
        if (bitmap == null) return null;
        mLabelBitmap = bitmap;
        mLabelHeight = mLabelBitmap.getHeight();
        MarkerOptions labelMarkerOptions = new MarkerOptions();
        labelMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(mLabelBitmap));
        labelMarkerOptions.flat(true);
        labelMarkerOptions.position(getCoordinate());
        labelMarkerOptions.anchor(ANCHOR_CENTER, getLabelAnhorY());
        labelMarkerOptions.zIndex(mZIndex);
        return labelMarkerOptions;


    }

    /**
     * update label marker anchor
     **/
    public void updateLabelMarkerAnchor() {
        // Needs an icon bitmap because the anchor depends on mIconHeight.
        if (mIconBitmap == null || mLabelMarker == null) return;
        mLabelMarker.setAnchor(ANCHOR_CENTER, getLabelAnhorY());
    }

    private float getLabelAnhorY() {
        // The result is negative, which places the label's top edge at the icon's bottom edge.
        // Example: icon 40 px tall, anchor 0.5, label 20 px tall gives -(40-20)/20 = -1, so the
        // label starts 20 px below the coordinate.
        return -((mIconHeight - mAnchorY * mIconHeight) / mLabelHeight);
    }

    public String getId() {
        return mTag;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
        // A clustered object never updates its label here. The new bitmap is kept with its height,
        // and the anchor is recomputed because that height may differ.
        if (mLabelMarker != null && !isClustered) {
            mLabelBitmap = getLabelMarkerIcon();
            mLabelHeight = mLabelBitmap.getHeight();
            mLabelMarker.setIcon(BitmapDescriptorFactory.fromBitmap(mLabelBitmap));
            updateLabelMarkerAnchor();
        }
    }

    @Override
    public String getSnippet() {
        return null;
    }

    public void updateTitle(String newTitle) {
        // Rebuilds the label only when the text actually changes.
        if (!mTitle.equals(newTitle))
            setTitle(newTitle);
    }

    void isObjectCluster(boolean value){
        isClustered=value;
    }

    public Marker getIconMarker() {
        return mIconMarker;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
        // Has no effect unless both icon and label markers exist. When the object is deselected,
        // the label ends up one above the icon rather than at the same z-index it was created
        // with.
        if (mIconMarker != null && mLabelMarker != null) {
            if (isSelected) {
                mIconMarker.setZIndex(mZIndex + 2);
                mLabelMarker.setZIndex(mZIndex + 3);
            } else {
                mIconMarker.setZIndex(mZIndex);
                mLabelMarker.setZIndex(mZIndex + 1);
            }

        }
    }

    public int getObjectTopPosition() {
        // Pixels from the icon's top edge down to the coordinate. For example, a 40 px icon with
        // anchor 0.5 gives 20.
        return (int) (mIconHeight * mAnchorY);
    }

    public Bitmap getLabelBitmap() {
        // Builds the label bitmap lazily when a title exists but no bitmap is cached yet.
        if (!mTitle.isEmpty() && mLabelBitmap == null)
            mLabelBitmap = getLabelMarkerIcon();

        return mLabelBitmap;
    }

    public void setIconBitmap(Bitmap icon) {
        mIconBitmap = icon;
        // The icon must not be null. Its height is stored before the marker update so the label
        // anchor uses the new height. Failures are logged under the object's id.
        mIconHeight = icon.getHeight();


        if (mIconMarker != null) {

            try{
                mIconMarker.setIcon(BitmapDescriptorFactory.fromBitmap(icon));
                updateLabelMarkerAnchor();
            }catch (Exception e){
                Log.e("IconException",getId());
            }
        }
    }
    public void setCourseIconBitmap(Bitmap icon){
            // Stored for the next addSelfToMap, and also applied to an existing course marker.
            mCourseBitmap=icon;
        if (mCourseMarker != null) {
            try{
                mCourseMarker.setIcon(BitmapDescriptorFactory.fromBitmap(icon));
                updateLabelMarkerAnchor();
            }catch (Exception e){
                Log.e("IconException",getId());
            }
        }
    }

    public View getInfoView() {
        return mInfoView;
    }

    public void setInfoView(View mInfoView) {
        this.mInfoView = mInfoView;
    }

    @Override
    public LatLng getPosition() {
        return getCoordinate();
    }

    /**
     * Keeps the marker stack, circle and alarm markers together. The polygon is not moved.
     */
    public void setCoordinate(double latitude, double longitude) {
        super.setCoordinate(latitude, longitude);
        if (mIconMarker != null)
            mIconMarker.setPosition(getCoordinate());

        if(mCourseMarker!=null){
            mCourseMarker.setPosition(getCoordinate());
        }
        if (mLabelMarker != null) {
            mLabelMarker.setPosition(getCoordinate());
        }
        if(mCircle!=null){
            mCircle.setCenter(getLatitude(),getLongitude());
        }
        if (mEmergencyCircleMarker!= null) {
            mEmergencyCircleMarker.setPosition(getCoordinate());
        }
        if(mLeftAlarmMarker!=null){
            mLeftAlarmMarker.setPosition(getCoordinate());
        }
        if(mRightAlarmMarker!=null){
            mRightAlarmMarker.setPosition(getCoordinate());
        }

    }

    /**
     * Only the icon marker changes now. The course and label markers pick up the new value on the
     * next addSelfToMap, and setSelected uses it as its base.
     */
    public void setZIndex(float zIndex) {
        mZIndex = zIndex;
        if (mIconMarker != null)
            mIconMarker.setZIndex(mZIndex);
    }

    /**
     * Stores the course on the location and rotates only the course marker. The icon marker is
     * rotated separately through setIconMarkerCourse.
     */
    public void setCourse(double course) {
        super.setCourse(course);
        if (mCourseMarker != null)
            mCourseMarker.setRotation((float) course);
    }
    public void setIconMarkerCourse(double course) {
        if (mIconMarker != null)
            mIconMarker.setRotation((float) course);
    }

    public void setCourseMarkerVisibility(boolean visibility){
        if (mCourseMarker != null)
            mCourseMarker.setVisible(visibility);
        // Remembered so that a course marker created later starts with the same visibility.
        mCourseVisibility=visibility;
    }

    /**
     * The first call creates a hidden marker tagged "off". Later calls make it visible again only
     * if an icon has set the tag to "on".
     */
    private void setLeftAlarmMarker(GoogleMap map) {
        if(mLeftAlarmMarker==null) {
            mLeftAlarmMarker = map.addMarker(getAlarmMarkerOptions());
            mLeftAlarmMarker.setTag(TAG_ALARM_OFF);
        }
        else if(mLeftAlarmMarker!=null && mLeftAlarmMarker.getTag().equals(TAG_ALARM_ON)){
            mLeftAlarmMarker.setVisible(true);
        }
    }

    private void setRightAlarmMarker(GoogleMap map) {
        if(mRightAlarmMarker==null) {
            mRightAlarmMarker = map.addMarker(getAlarmMarkerOptions());
            mRightAlarmMarker.setTag(TAG_ALARM_OFF);
        }
        else if(mRightAlarmMarker!=null &&  mRightAlarmMarker.getTag().equals(TAG_ALARM_ON)){
            mRightAlarmMarker.setVisible(true);
        }
    }

    /**
     * Alarm markers sit at a fixed z-index of 25, independent of mZIndex, and start hidden until
     * an icon is set.
     */
    private MarkerOptions getAlarmMarkerOptions() {
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.flat(true);
        markerOptions.visible(false);
        markerOptions.position(getCoordinate());
        markerOptions.zIndex(25);
        return markerOptions;
    }

    private Bitmap getCircleBitmap(int radius){
        // Produces a 2r × 2r bitmap holding a filled circle of radius r centred in it.
        Bitmap bm_circle = Bitmap.createBitmap(radius*2,radius*2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm_circle);
        int color = Color.parseColor("#33ff0000");
        Paint paint = new Paint();
        paint.setAntiAlias(true); // set anti alias so it smooths
        canvas.drawARGB(0, 0, 0, 0); // make the entire canvas transparent
        paint.setColor(color); // chose the color of the circle
        canvas.drawCircle(radius, radius, radius, paint); // draw where the circle should be
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN)); // set the mode

        return bm_circle;
    }


    public boolean isFocused() {
        return isFocused;
    }

    public void setFocused(boolean focused) {
        isFocused = focused;
    }

    public ArvCircle getCircle() {
        return mCircle;
    }
    public void setPolygon(ArvPolygon polygon){
        mPolygon=polygon;
    }
    public ArvPolygon getPolygon(){
        if(mPolygon==null){
            mPolygon=new ArvPolygon();
        }
        return mPolygon;
    }


    public void setCircle(ArvCircle circle) {
        this.mCircle = circle;
    }

    public boolean isCircleShown() {
        return isCircleShown;
    }

    public void setCircleShown(boolean circleShown) {
        isCircleShown = circleShown;
        // Notifies the delegate, which is only set in addSelfToMap, so this must be called after
        // the object has been added.
        mDelegate.arvMapObjectDidUpdateCircle(this);
    }

    public void setLeftAlarmIcon(Bitmap bm) {
        // Needs both the marker and the icon bitmap. The anchor aligns the alarm's left edge with
        // the icon's left edge and its top with the icon's top, for a centred icon anchored at the
        // bottom. Example: a 40×40 icon and a 10×10 alarm give an anchor of (2, 4). Errors are
        // ignored.
        if(mLeftAlarmMarker!=null && bm != null && mIconBitmap!=null) {

            try{
                mLeftAlarmMarker.setIcon(BitmapDescriptorFactory.fromBitmap(bm));
                mLeftAlarmMarker.setAnchor((float)mIconBitmap.getWidth()/2/bm.getWidth(),(float) mIconBitmap.getHeight()/bm.getHeight());
                mLeftAlarmMarker.setVisible(true);
                mLeftAlarmMarker.setTag(TAG_ALARM_ON);
            }catch (Exception e){

            }
        }
    }



    public void setRightAlarmIcon(Bitmap bm) {
        if(mRightAlarmMarker!=null && bm  != null && mIconBitmap!=null) {
            try {
                mRightAlarmMarker.setIcon(BitmapDescriptorFactory.fromBitmap(bm));
                // Mirror of the left alarm: the x anchor is 1 − iconWidth/2/alarmWidth. A 40 px
                // icon and a 10 px alarm give -1, which puts the alarm's right edge on the icon's
                // right edge.
                mRightAlarmMarker.setAnchor(-(((float)mIconBitmap.getWidth()/2/bm.getWidth())) + 1, (float) mIconBitmap.getHeight() / bm.getHeight());
                mRightAlarmMarker.setVisible(true);
                mRightAlarmMarker.setTag(TAG_ALARM_ON);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    public Bitmap getIconBitmap() {
        return mIconBitmap;
    }

}
