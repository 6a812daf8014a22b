/*
 * Pairs a response string with an untyped output value, both read-only.
 */
package repository

class ApiResult(
    val response: String,
    val output: Any
)
