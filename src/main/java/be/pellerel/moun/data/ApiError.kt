/*
 * Exception carrying a numeric code; isUnauthorized is true only for code 401.
 */
package be.pellerel.moun.data

class ApiError(val code: Int, message: String) : Exception(message) {
    val isUnauthorized: Boolean get() = code == 401
}
