/*
 * Holds a user record and converts it to JSON text and back, filling absent optional fields.
 */
package com.pritelor.client

import org.json.JSONObject

data class User(
    val id: Long,
    val username: String,
    val nickname: String,
    val status: String
) {
    fun toJson(): String = JSONObject()
        .put("id", id)
        .put("username", username)
        .put("nickname", nickname)
        .put("status", status)
        .toString()

    companion object {
        fun from(j: JSONObject): User = User(
            id = j.getLong("id"),
            username = j.getString("username"),
            nickname = j.optString("nickname", j.getString("username")),
            status = j.optString("status", "approved")
        )
    }
}
