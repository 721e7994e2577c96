/*
 * Login status: still checking, logged out, or logged in with a user.
 */
package com.pritelor.client

sealed class AuthState {
    object Checking : AuthState()
    object LoggedOut : AuthState()
    data class LoggedIn(val user: User) : AuthState()
}
