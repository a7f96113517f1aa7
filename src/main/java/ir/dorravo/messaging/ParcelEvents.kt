/*
 * The parcel forms of the stored events. Through @Json, time is written under the name timestamp.
 * Parcel.toJson asks Moshi for the adapter of each event's runtime class, so every class here is
 * written with its own fields.
 */
package ir.dorravo.messaging

import com.squareup.moshi.Json
import ir.dorravo.dispatch.ParcelEvent
import ir.dorravo.storage.Time

/**
 * The events as a parcel carries them; each is written with the names of its constructor.
 */
class SessionStartParcelEvent(
    override val type: EventType,
    override val id: String,
    val sessionId: String,
    val sessionNum: Int,
    @Json(name = "timestamp") override val time: Time
) : ParcelEvent()

/**
 * Uses flow for the list that SessionStopEvent calls sessionFlow.
 */
class SessionStopParcelEvent(
    override val type: EventType,
    override val id: String,
    val sessionId: String,
    val sessionNum: Int,
    @Json(name = "timestamp") override val time: Time,
    val flow: List<String>,
    val duration: Long
) : ParcelEvent()

/**
 * Uses name where CustomEvent has slug.
 */
class CustomParcelEvent(
    override val type: EventType,
    override val id: String,
    val sessionId: String,
    val sessionNum: Int,
    @Json(name = "timestamp") override val time: Time,
    val name: String,
    val attributes: Map<String, String>,
    val metrics: Map<String, Double>
) : ParcelEvent()

class ParcelRevenue(
    override val type: EventType,
    override val id: String,
    val sessionId: String,
    val sessionNum: Int,
    @Json(name = "timestamp") override val time: Time,
    val name: String,
    val revenue: Double,
    val orderId: String,
    val currency: RevenueCurrency
) : ParcelEvent()

/**
 * name is the MetrixMessage, and Moshi's default enum adapter writes it as the constant's name.
 */
class SystemParcelEvent(
    override val type: EventType,
    override val id: String,
    @Json(name = "timestamp") override val time: Time,
    val name: MetrixMessage,
    val data: Map<String, String>
) : ParcelEvent()
