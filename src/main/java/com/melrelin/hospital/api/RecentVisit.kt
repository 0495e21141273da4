package com.melrelin.hospital.api

/**
 * An entry of the dashboard's "recent_visits". The app reads none of its fields, so it declares
 * none; it is a plain class because a data class needs at least one.
 */
class RecentVisit
