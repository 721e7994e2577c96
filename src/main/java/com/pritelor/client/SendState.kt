/*
 * Delivery status of a message: sent, still sending, or failed.
 */
package com.pritelor.client

enum class SendState { SENT, SENDING, FAILED }
