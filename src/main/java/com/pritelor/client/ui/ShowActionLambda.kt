/*
 * A no-argument callback that, when invoked, stores its message as the one whose actions are open.
 */
package com.pritelor.client.ui

import androidx.compose.runtime.MutableState

import com.pritelor.client.Message

/** Opens the actions for this message. */
internal class ShowActionLambda(private val m: Message, private val actionFor: MutableState<Message?>) : Function0<Unit> {
    override fun invoke() {
        actionFor.value = m
    }
}
