package ir.dorravo

/**
 * Where the server says the user came from.
 */
data class AttributionData(
    val acquisitionSource: String? = null,
    val acquisitionCampaign: String? = null,
    val acquisitionAdSet: String? = null,
    val acquisitionAd: String? = null
)
