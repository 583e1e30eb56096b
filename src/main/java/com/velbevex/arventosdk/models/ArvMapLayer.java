/*
 * Keeps a layer's map objects both in a map keyed by id and in a quadtree, and groups them for
 * drawing. Adds and removes go through the id map first, so the tree only changes when the id
 * check passes. clusterForZoomLevel clears and refills one shared list: with clustering on and
 * zoom below 18 it walks the tree to a depth derived from the zoom, turning each group of two or
 * more objects into an ArvMapObjectCluster; otherwise it returns every object.
 */
package com.velbevex.arventosdk.models;

import java.util.ArrayList;
import java.util.HashMap;

public class ArvMapLayer {

    private HashMap<String, ArvMapObject> mMapObjects;
    /**
     * Reused on every clusterForZoomLevel call and returned by reference, so callers holding it
     * see it change.
     */
    private ArrayList<ArvMapObject> mMapObjectClusters;
    private ArvQuadTreeNode mRootNode;
    private boolean mIsClustered;
    private ArvClusterIconConstructor mClusterIconConstructor;

    public ArvMapLayer() {
        mMapObjects = new HashMap<>();
        mMapObjectClusters = new ArrayList<>();
        mRootNode = new ArvQuadTreeNode();
    }

    public ArvMapObject getMapObjectById(String id) {
        return mMapObjects.get(id);
    }

    public ArrayList<ArvMapObject> getMapObjectClusters() {
        return mMapObjectClusters;
    }

    public void addMapObject(ArvMapObject mapObject) {
        // An object whose id is already present is ignored, not swapped in for the stored one.
        if (mapObject != null && (!mMapObjects.containsKey(mapObject.getId()))) {
            mMapObjects.put(mapObject.getId(), mapObject);
            mRootNode.addMapObject(mapObject);
        }
    }

    public void removeMapObject(ArvMapObject mapObject) {
        if (mapObject != null && (mMapObjects.containsKey(mapObject.getId()))) {
            mMapObjects.remove(mapObject.getId());
            // The tree removal uses the object passed in, not the one stored under its id.
            mRootNode.removeMapObject(mapObject);
        }
    }

    public void removeAllMapObjects() {
        mMapObjects.clear();
        mMapObjectClusters.clear();
        // A fresh root replaces the old tree instead of removing objects one by one.
        mRootNode = new ArvQuadTreeNode();
    }

    public boolean isClustered() {
        return mIsClustered;
    }

    public void setIsClustered(boolean mIsClustered) {
        this.mIsClustered = mIsClustered;
    }

    public ArrayList<ArvMapObject> clusterForZoomLevel(int zoomLevel) {
        mMapObjectClusters.clear();
        if (mIsClustered && zoomLevel < 18) {
            int maxDepth = ArvQuadTreeNode.MAX_DEPTH;
            // Each zoom step down moves one tree level up, e.g. zoom 17 gives MAX_DEPTH - 2 and
            // zoom 16 gives MAX_DEPTH - 3.
            int depth = (maxDepth + zoomLevel - 19);
            ArrayList clusters = collectMapObjects(mRootNode, depth);
            for (int i = 0; i < clusters.size(); i++) {
                ArrayList<ArvMapObject> clusteredMapObjects = (ArrayList<ArvMapObject>) clusters.get(i);
                // Groups of two or more become one cluster using the icon constructor, which stays
                // null if never set; a single object is added as itself and empty groups are
                // dropped.
                if (clusteredMapObjects.size() > 1) {
                    mMapObjectClusters.add(new ArvMapObjectCluster(clusteredMapObjects, mClusterIconConstructor));
                } else if (clusteredMapObjects.size() > 0) {
                    mMapObjectClusters.add(clusteredMapObjects.get(0));
                }
            }
        } else {
            // Clustering off or zoom 18 and above shows every object, in HashMap order.
            mMapObjectClusters.addAll(mMapObjects.values());
        }

        return mMapObjectClusters;
    }

    public ArrayList<ArvMapObject> getMapObjects() {
        // A copy, so callers can change it without touching the layer.
        return new ArrayList<>(mMapObjects.values());
    }

    /**
     * A leaf deeper than depth returns a flat object list, and a leaf at or above depth returns
     * one wrapped group. A node at exactly depth returns four groups, one per quadrant, each
     * flattening everything below. A node above depth concatenates its children's results, so the
     * top-level call yields a list of groups.
     */
    private ArrayList collectMapObjects(ArvQuadTreeNode node, int depth) {
        if (node.isLeaf()) {
            ArrayList<ArvMapObject> mapObjects = new ArrayList<>();
            mapObjects.addAll(node.getMapObjects());
            if (node.getDepth() <= depth) {
                ArrayList<ArrayList> collections = new ArrayList<>();
                collections.add(mapObjects);
                return collections;
            } else {
                return mapObjects;
            }
        }

        if (node.getDepth() == depth) {
            ArrayList<ArrayList> collections = new ArrayList<>();
            collections.add(collectMapObjects(node.getNorthWest(), depth));
            collections.add(collectMapObjects(node.getNorthEast(), depth));
            collections.add(collectMapObjects(node.getSouthWest(), depth));
            collections.add(collectMapObjects(node.getSouthEast(), depth));

            return collections;
        } else {
            ArrayList<ArvMapObject> mapObjects = new ArrayList<>();
            mapObjects.addAll(collectMapObjects(node.getNorthWest(), depth));
            mapObjects.addAll(collectMapObjects(node.getNorthEast(), depth));
            mapObjects.addAll(collectMapObjects(node.getSouthWest(), depth));
            mapObjects.addAll(collectMapObjects(node.getSouthEast(), depth));

            return mapObjects;
        }
    }

    public void setClusterIconConstructor(ArvClusterIconConstructor clusterIconConstructor) {
        this.mClusterIconConstructor = clusterIconConstructor;
    }
}
