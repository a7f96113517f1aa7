/*
 * Names each kind of stamp. A parcel's metaData holds each stamp's fields under its stampName, so
 * renaming a value changes the JSON key that is sent.
 */
package ir.dorravo.messaging.stamp

/**
 * Each stamp's [stampName] is its key under a parcel's metaData.
 */
enum class ParcelStampType(val stampName: String) {
    APP_INFO_STAMP("appInfo"),
    DEVICE_INFO_STAMP("deviceInfo"),
    CONNECTION_INFO_STAMP("connectionInfo"),
    LOCATION_INFO_STAMP("locationInfo"),
    ACQUISITION_INFO_STAMP("acquisitionInfo"),
    REFERRER_INFO_STAMP("referrerInfo"),
    SIM_INFO_STAMP("simInfo"),
    SYSTEM_ATTRIBUTES_STAMP("systemAttributes"),
    USER_GLOBAL_ATTRIBUTES_STAMP("userGlobalAttributes"),
    USER_INFO_STAMP("userInfo")
}
