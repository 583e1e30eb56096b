/*
 * Static helpers for JSON parsing, reflective getter and setter lookup, date comparison, Android
 * screen checks and polygon centroids. The reflective helpers share one naming rule: a property
 * name gets a capitalized first letter and a get or set prefix. getReadMethods and getWriteMethods
 * build name-keyed maps of public methods. getReadMethodForAndroid, getWriteMethodForAndroid and
 * objectToMapForAndroid look up those derived names in such a map.
 */
package com.velbevex.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;

import com.velbevex.world.PolygonPoint;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Utils {

    public static void l(String text) {
    }

    /**
     * Gson's getAsJsonArray throws if the parsed JSON is not an array.
     */
    public static  JsonArray getStringAsJsonArray(String json) {
        JsonParser parser = new JsonParser();
        return parser.parse(json).getAsJsonArray();
    }

    public static Method getReadMethodForAndroid(Map<String, Method> methods, String propertyName) {
        return getMethodForAndroid(methods, propertyName, "get");
    }

    public static Method getWriteMethodForAndroid(Map<String, Method> methods, String propertyName) {
        return getMethodForAndroid(methods, propertyName, "set");
    }

    /**
     * methods is expected to come from getReadMethods or getWriteMethods, whose keys are full
     * method names such as getId.
     */
    private static Method getMethodForAndroid(Map<String, Method> methods, String propertyName, String prefix) {
        String methodName = getPropertyMethodName(propertyName, prefix);
        if(methods.containsKey(methodName)){
            return methods.get(methodName);
        }

        return null;
    }

    /**
     * Returns the first public method, inherited ones included, with that name; among overloads
     * the pick follows getMethods order, which Java does not specify.
     */
    public static Method getMethod(Class<?> type, String methodName){
        for (Method method : type.getMethods()) {
            if (method.getName().equals(methodName)) {
                return method;
            }
        }
        return null;
    }

    /**
     * Any exception from the call yields null, as does a method returning void or null, so callers
     * cannot tell these cases apart.
     */
    public static Object invoke(Object target, Method method, Object ... args){
        try {
            return method.invoke(target, args);
        }
        catch (final Exception e){
            return null;
        }
    }

    public static boolean dateEquals(Date d1, Date d2){
        if(d1 == null && d2 == null){
            return true;
        }

        if((d1 == null && d2 != null) || (d1 != null && d2 == null)){
            return false;
        }

        // Both dates are non-null here, so compareTo compares their millisecond values.
        return (d1.compareTo(d2) == 0);
    }

    public static String getReadMethodName(String propertyName) {
        return getPropertyMethodName(propertyName, "get");
    }

    public static String getWriteMethodName(String propertyName) {
        return getPropertyMethodName(propertyName, "set");
    }

    private static String getPropertyMethodName(String propertyName, String prefix) {
        return String.format("%s%s", prefix, upperCaseFirst(propertyName));
    }

    /**
     * propertyName must be at least one character long, or substring(0,1) throws.
     */
    public static String upperCaseFirst(String propertyName) {
        // Turkish I fix
        if(propertyName.substring(0,1).equals("i"))
        {
            return String.format("%s%s", "I",
                    propertyName.substring(1));
        }
        return String.format("%s%s", propertyName.substring(0,1).toUpperCase(),
                propertyName.substring(1));
    }

    /**
     * Keys in the result are the interest names as given, not method names. An interest with no
     * matching public getter, or whose getter throws, is left out.
     */
    public static Map<String, Object> objectToMapForAndroid(final Object obj, final Set<String> interests) {
        final Map<String, Method> getters = getReadMethods(obj);

        final Map<String, Object> properties = new HashMap<String, Object>();

        for (final String interest : interests) {
            final String methodName = Utils.getReadMethodName(interest);
            if (getters.containsKey(methodName)) {
                final Method getter = getters.get(methodName);
                try {
                    final Object res = getter.invoke(obj);
                    properties.put(interest, res);
                } catch (final Throwable e) {

                }
            }
        }
        return properties;
    }

    private static Map<String, Method> getMethodsWithPrefix(Object obj, String prefix) {
        final Map<String, Method> methods = new HashMap<String, Method>();
        // Overloads with one name collapse to whichever getMethods returns last; prefix get also
        // picks up getClass.
        for (Method method : obj.getClass().getMethods()) {
            if (method.getName().startsWith(prefix)) {
                methods.put(method.getName(), method);
            }
        }
        return methods;
    }
    public static Map<String, Method> getReadMethods(Object obj) {
        return getMethodsWithPrefix(obj, "get");
    }

    public static Map<String, Method> getWriteMethods(Object obj) {
        return getMethodsWithPrefix(obj, "set");
    }

    /**
     * The delimiter goes before every element except the first, so [1, 2, 3] with a comma gives
     * 1,2,3; an empty list gives an empty string.
     */
    public static String join(List<Integer> ids, String delim) {
        StringBuffer sb = new StringBuffer();
        Iterator<Integer> it = ids.iterator();
        while (it.hasNext()) {
            if (sb.length() > 0)
                sb.append(delim);
            sb.append(String.valueOf(it.next()));
        }
        return sb.toString();
    }

    public static void IsDeviceTablet(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        float height = dm.heightPixels / dm.ydpi;
        float width = dm.widthPixels / dm.xdpi;
        double diagonalInches = Math.sqrt((height * height) + (width * width));
    }

    public static boolean isTabletDevice(Context activityContext) {

        // Verifies if the Generalized Size of the device is XLARGE to be
        // considered a Tablet
        boolean xlarge = ((activityContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= 3);

        DisplayMetrics metrics = new DisplayMetrics();
        // The context must be an Activity or this cast throws ClassCastException.
        Activity activity = (Activity) activityContext;
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // If XLarge, checks the Generalized Density against the known densities
        if (xlarge) {

            // MDPI=160, DEFAULT=160, DENSITY_HIGH=240, DENSITY_MEDIUM=160,
            // DENSITY_TV=213, DENSITY_XHIGH=320
            if (metrics.densityDpi == DisplayMetrics.DENSITY_DEFAULT || metrics.densityDpi == DisplayMetrics.DENSITY_HIGH
                    || metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM || metrics.densityDpi == DisplayMetrics.DENSITY_TV
                    || metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH) {
                // Yes, this is a tablet!

                return true;
            }

            // Or if greater
            else if (metrics.densityDpi == DisplayMetrics.DENSITY_280 || metrics.densityDpi == DisplayMetrics.DENSITY_400
                    || metrics.densityDpi == DisplayMetrics.DENSITY_560 || metrics.densityDpi == DisplayMetrics.DENSITY_XXXHIGH
                    || metrics.densityDpi == DisplayMetrics.DENSITY_XXHIGH) {
                // Yes, this is a tablet!

                return true;
            } else {
                // No, this isn't a tablet!

                return false;
            }

        }

        // Otherwise it's not a Tablet
        else {
            // No, this isn't a tablet!

            return false;
        }

    }

    public static Rect locateView(View view) {
        int[] locationOnScreen;

        if (view == null) {
            return null;
        }
        locationOnScreen = new int[2];
        try {
            // Screen position is in pixels and width and height come from the last layout, so a
            // view at (10, 20) sized 100 by 50 gives the rect 10, 20, 110, 70.
            view.getLocationOnScreen(locationOnScreen);
        } catch (NullPointerException npe) {
            // Happens when the view doesn't exist on screen anymore.
            return null;
        }
        Rect location = new Rect();

        location.left = locationOnScreen[0];
        location.top = locationOnScreen[1];
        location.right = location.left + view.getWidth();
        location.bottom = location.top + view.getHeight();
        return location;
    }

    /**
     * Computes the area centroid of a closed polygon with the shoelace formula. The last point
     * joins back to the first without being repeated in the list.
     */
    public static PolygonPoint getCenterPoint(ArrayList<Double> coordinates) {
        PolygonPoint centerPoint = new PolygonPoint();

        double area = 0;
        double cx = 0;
        double cy = 0;
        ArrayList<PolygonPoint> points = new ArrayList<>();
        // coordinates is read as flat pairs; an odd count makes get(i+1) throw before the size
        // test below runs.
        for(int i =0;i< coordinates.size();i+=2){
            points.add(new PolygonPoint(coordinates.get(i),coordinates.get(i+1)));
        }
        // The threshold counts values, not points, so two points (four values) pass and reach the
        // area step.
        if (coordinates.size() < 3) {
            centerPoint.setLongitude(0);
            centerPoint.setLatitude(0);
            return centerPoint;
        }
        // Sums the cross products of consecutive points; for the unit square (0,0) (1,0) (1,1)
        // (0,1) the terms are 0, 1 and 1.
        for (int i = 0; i < points.size() - 1; i++) {
            area = area + (points.get(i).getLongitude() * points.get(i + 1).getLatitude() - points.get(i + 1).getLongitude() * points.get(i).getLatitude());
        }
        // Closing edge from last point back to first; it adds 0 for the square, giving a sum of 2.
        area = area + (points.get(points.size() - 1).getLongitude() * points.get(0).getLatitude() - points.get(0).getLongitude() * points.get(points.size() - 1).getLatitude());

        // Signed area: positive for counter-clockwise order, here 2 / 2 = 1. Points on one line
        // give 0, making the divisions below yield NaN or infinity.
        area = area / 2;

        // Each edge's cross product is weighted by the sum of its two longitudes. For the square
        // that is 0 + 2 + 1 + 0 = 3, so cx = 3 / (6 * 1) = 0.5.
        for (int i = 0; i < points.size() - 1; i++) {
            cx = cx + (points.get(i).getLongitude() + points.get(i + 1).getLongitude()) * (points.get(i).getLongitude() * points.get(i + 1).getLatitude() - points.get(i + 1).getLongitude() * points.get(i).getLatitude());
        }
        cx = cx + (points.get(points.size() - 1).getLongitude() + points.get(0).getLongitude()) * (points.get(points.size() - 1).getLongitude() * points.get(0).getLatitude() - points.get(0).getLongitude() * points.get(points.size() - 1).getLatitude());
        cx = cx / (6 * area);

        // Same weighting with latitudes: 0 + 1 + 2 + 0 = 3 for the square, so cy = 0.5.
        for (int i = 0; i < points.size() - 1; i++) {
            cy = cy + ((points.get(i).getLatitude() + points.get(i + 1).getLatitude()) * (points.get(i).getLongitude() * points.get(i + 1).getLatitude() - points.get(i + 1).getLongitude() * points.get(i).getLatitude()));
        }
        cy = cy + (points.get(points.size() - 1).getLatitude() + points.get(0).getLatitude()) * (points.get(points.size() - 1).getLongitude() * points.get(0).getLatitude() - points.get(0).getLongitude() * points.get(points.size() - 1).getLatitude());
        cy = cy / (6 * area);
        // Because the cross products and the area carry the same sign, clockwise input gives the
        // same centroid.
        centerPoint.setLongitude(cx);

        centerPoint.setLatitude(cy);

        return centerPoint;
    }
}
