/*
 * Wraps a message as an ApiException with status code 401, meaning unauthorized.
 */
package com.elremex.android.data

class UnauthorizedException(message: String) : ApiException(401, message)
