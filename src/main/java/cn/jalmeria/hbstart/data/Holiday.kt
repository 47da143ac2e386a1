package cn.jalmeria.hbstart.data

import kotlinx.serialization.Serializable

/** One date-to-holiday mapping. */
@Serializable
data class Holiday(val date: String, val name: String)
