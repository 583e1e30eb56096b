/*
 * Keeps each alarm listener with its filter and hands an incoming alarm to every listener whose
 * filter accepts it.
 */
package com.velbevex.world;

import java.util.HashMap;
import java.util.Map;

public class ArvAlarmManager {

    /**
     * Keyed by listener, so adding the same listener again replaces its filter. HashMap iteration
     * gives no fixed delivery order.
     */
    private HashMap<VelbevexWorld.AlarmListener, ArvAlarmListenerFilter> mAlarmListenerList = new HashMap<VelbevexWorld.AlarmListener, ArvAlarmListenerFilter>();

    public void addOnAlarmListener(VelbevexWorld.AlarmListener alarmListener, ArvAlarmListenerFilter filter){
        mAlarmListenerList.put(alarmListener, filter);
    }


    public void removeOnAlarmListener(VelbevexWorld.AlarmListener alarmListener){
        if (mAlarmListenerList.containsKey(alarmListener)){
            mAlarmListenerList.remove(alarmListener);
        }
    }


    public void sendAlarmToListeners(ArvAlarm alarm){
        for (Map.Entry<VelbevexWorld.AlarmListener, ArvAlarmListenerFilter> entry : mAlarmListenerList.entrySet()){
            ArvAlarmListenerFilter filter = entry.getValue();
            // A null filter throws NullPointerException here, because addOnAlarmListener stores
            // whatever it is given. The filter should already have been built.
            if (filter.canAlarmPassFromFilter(alarm)) {
                entry.getKey().onAlarmReceived(alarm);
            }
        }
    }
}
