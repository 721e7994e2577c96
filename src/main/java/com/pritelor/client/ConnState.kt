/*
 * Socket connection states, from offline through connecting to online.
 */
package com.pritelor.client

enum class ConnState { OFFLINE, CONNECTING, ONLINE }
