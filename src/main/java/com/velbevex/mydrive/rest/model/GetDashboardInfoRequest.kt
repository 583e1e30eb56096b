/*
 * Request body naming a node and a start and end date as strings.
 */
package com.velbevex.mydrive.rest.model

data class GetDashboardInfoRequest(
    val node: String,
    val startDate: String,
    val endDate: String
)
