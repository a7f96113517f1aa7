package ir.dorravo.storage

/**
 * The screen as the device info stamp reports it; density is the long-screen flag, dpi the pixel density.
 */
data class ScreenInfo(
    val size: Int?,
    val width: Int,
    val height: Int,
    val dpi: Int?,
    val orientation: String?,
    val density: String?
) {
    /**
     * The keys match the field names. Null values stay in the map as entries and are not dropped.
     */
    fun toMap(): Map<String, Any?> = mapOf(
        "size" to size,
        "width" to width,
        "height" to height,
        "dpi" to dpi,
        "orientation" to orientation,
        "density" to density
    )
}
