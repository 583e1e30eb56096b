package com.velbevex.arventosdk.models;

import java.util.ArrayList;
import java.util.List;

/**
 * A region quadtree over the world in degrees. A leaf holds the objects of its region; when it
 * holds more than one and is above the deepest level, it splits into four children that take its
 * objects. Objects of one node at a depth lie close together at the zoom level of that depth.
 */
public class ArvQuadTreeNode {
    public static final int MAX_DEPTH = 21;
    private static final int CAPACITY = 1;

    private final int mDepth;
    private final double mSouth;
    private final double mWest;
    private final double mNorth;
    private final double mEast;
    private final List<ArvMapObject> mMapObjects = new ArrayList<>();
    private ArvQuadTreeNode mNorthWest;
    private ArvQuadTreeNode mNorthEast;
    private ArvQuadTreeNode mSouthWest;
    private ArvQuadTreeNode mSouthEast;

    public ArvQuadTreeNode() {
        this(0, -90, -180, 90, 180);
    }

    private ArvQuadTreeNode(int depth, double south, double west, double north, double east) {
        mDepth = depth;
        mSouth = south;
        mWest = west;
        mNorth = north;
        mEast = east;
    }

    public void addMapObject(ArvMapObject mapObject) {
        if (!isLeaf()) {
            childFor(mapObject).addMapObject(mapObject);
            return;
        }
        mMapObjects.add(mapObject);
        if (mMapObjects.size() > CAPACITY && mDepth < MAX_DEPTH) {
            double midLatitude = (mSouth + mNorth) / 2;
            double midLongitude = (mWest + mEast) / 2;
            mNorthWest = new ArvQuadTreeNode(mDepth + 1, midLatitude, mWest, mNorth, midLongitude);
            mNorthEast = new ArvQuadTreeNode(mDepth + 1, midLatitude, midLongitude, mNorth, mEast);
            mSouthWest = new ArvQuadTreeNode(mDepth + 1, mSouth, mWest, midLatitude, midLongitude);
            mSouthEast = new ArvQuadTreeNode(mDepth + 1, mSouth, midLongitude, midLatitude, mEast);
            for (ArvMapObject object : mMapObjects) {
                childFor(object).addMapObject(object);
            }
            mMapObjects.clear();
        }
    }

    public void removeMapObject(ArvMapObject mapObject) {
        if (isLeaf()) {
            mMapObjects.remove(mapObject);
        } else {
            childFor(mapObject).removeMapObject(mapObject);
        }
    }

    private ArvQuadTreeNode childFor(ArvMapObject mapObject) {
        boolean north = mapObject.getLatitude() >= (mSouth + mNorth) / 2;
        boolean east = mapObject.getLongitude() >= (mWest + mEast) / 2;
        if (north) {
            return east ? mNorthEast : mNorthWest;
        }
        return east ? mSouthEast : mSouthWest;
    }

    public boolean isLeaf() {
        return mNorthWest == null;
    }

    public List<ArvMapObject> getMapObjects() {
        return mMapObjects;
    }

    public int getDepth() {
        return mDepth;
    }

    public ArvQuadTreeNode getNorthWest() {
        return mNorthWest;
    }

    public ArvQuadTreeNode getNorthEast() {
        return mNorthEast;
    }

    public ArvQuadTreeNode getSouthWest() {
        return mSouthWest;
    }

    public ArvQuadTreeNode getSouthEast() {
        return mSouthEast;
    }
}
