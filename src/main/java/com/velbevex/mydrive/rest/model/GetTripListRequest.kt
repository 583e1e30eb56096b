/*
 * Trip list request built from skip and take counts, a start and end date turned into server
 * strings, and a list of status values.
 */
package com.velbevex.mydrive.rest.model

import com.velbevex.mydrive.ArvUtils

import java.util.Date

class GetTripListRequest(
    skip: Int,
    take: Int,
    startDate: Date,
    endDate: Date,
    status: ArrayList<Int>
) {
    var date1: String = "20171201000000"
    var date2: String = "20181225000000"
    var status: ArrayList<Int> = ArrayList()
    var skip: Int = 0
    var take: Int = 0

    /**
     * Overwrites every field default with the constructor arguments, converting both dates with
     * ArvUtils.convertDateToServerString.
     */
    init {
        this.status = ArrayList()
        this.skip = skip
        this.take = take
        this.date1 = ArvUtils.convertDateToServerString(startDate)
        this.date2 = ArvUtils.convertDateToServerString(endDate)
        this.status = status
    }
}
