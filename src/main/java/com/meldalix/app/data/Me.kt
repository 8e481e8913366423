/*
 * Bundles the user, stats and bot username into one value.
 */
package com.meldalix.app.data

data class Me(val user: User, val stats: Stats, val botUsername: String)
