package com.velbevex.mapsearchview.rest

/**
 * The envelope of every answer of the search service; its HasError, Status and Error fields are
 * read by no caller here, so none is mapped.
 */
open class ArvResponse
