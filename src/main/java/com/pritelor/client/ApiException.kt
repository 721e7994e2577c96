package com.pritelor.client

/** A failed API call: the HTTP status (0 without a response), the error code and the text to show. */
class ApiException(val status: Int, val code: String, message: String) : Exception(message)
