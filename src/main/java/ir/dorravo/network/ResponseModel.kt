package ir.dorravo.network

import ir.dorravo.storage.Time

/**
 * The server's answer to a parcel: the user's id and the server's clock.
 */
data class ResponseModel(val userId: String, val timestamp: Time)
