/*
 * Decides whether an alarm reaches a listener by matching the alarm's deviceNode against node ids
 * and its lastPackage against packet codes. Configure it with the setters, then call build before
 * use.
 */
package com.velbevex.world;

import java.util.Arrays;

public class ArvAlarmListenerFilter {

    private String[] mPktTypes;

    private String[] mNodeIds;

    private boolean noFilter = false;

    public ArvAlarmListenerFilter setPktTypes(String... pktTypes) {
        this.mPktTypes = pktTypes;
        return this;
    }

    public ArvAlarmListenerFilter setNodeIds(String... nodeIds) {
        this.mNodeIds = nodeIds;
        return this;
    }

    /**
     * Call this after the setters. It only ever sets noFilter to true and never clears it, so
     * calling a setter after building a pass-all filter changes nothing.
     */
    public ArvAlarmListenerFilter build(){
        if (mPktTypes == null && mNodeIds == null){
            noFilter = true;
        }
        return this;
    }

    /**
     * With both lists set, both must match. Example: ids {"n1"} and types {"DRV+"} pass only a
     * "DRV+" alarm from n1. If build was never called and neither list is set, this throws
     * NullPointerException.
     */
    public boolean canAlarmPassFromFilter(ArvAlarm alarm) {
        if (noFilter){
            return true;
        }
        if (mPktTypes == null){
            return Arrays.asList(mNodeIds).contains(alarm.deviceNode);
        } else if (mNodeIds == null){
            return Arrays.asList(mPktTypes).contains(alarm.lastPackage);
        } else {
            return Arrays.asList(mNodeIds).contains(alarm.deviceNode) && Arrays.asList(mPktTypes).contains(alarm.lastPackage);
        }
    }
}
