/*
 * Carries a message, the HTTP status from Api, and any server warnings.
 */
package com.meldalix.app.data

class ApiException(message: String, val code: Int = 0, val warnings: List<String> = emptyList())
    : Exception(message)
