/*
 * Carries an HTTP status and body; the message keeps only 300 body characters.
 */
package com.draronex.app

import java.io.IOException

class HttpError(val code: Int, val body: String) : IOException("HTTP $code ${body.take(300)}") {
    val retryable: Boolean get() = code == 408 || code == 429 || code >= 500
}
