/*
 * Maps each connection state to the status text shown to the user.
 */
package com.pritelor.client.ui

import com.pritelor.client.ConnState

fun connLabel(conn: ConnState): String = when (conn) {
    ConnState.ONLINE -> "在线"
    ConnState.CONNECTING -> "连接中…"
    ConnState.OFFLINE -> "离线"
}
