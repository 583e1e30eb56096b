/*
 * Request body with a device id and a date range, each of which may be null.
 */
package com.velbevex.mydrive.rest.model

data class GetTripHistoryRequest(
    val DeviceId: String?,
    val StartDate: String?,
    val EndDate: String?
)
