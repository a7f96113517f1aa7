package ir.dorravo.storage

import com.squareup.moshi.JsonQualifier

// Moshi qualifiers naming the unit a Time is read and written in (see TimeAdapterFactory)
@JsonQualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class Milliseconds

/**
 * Moshi finds these qualifiers by reflection, so each one needs RUNTIME retention.
 */
@JsonQualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class Seconds

@JsonQualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class Minutes

@JsonQualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class Hours

@JsonQualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class Days
