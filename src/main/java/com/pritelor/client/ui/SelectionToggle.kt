package com.pritelor.client.ui

import androidx.compose.runtime.MutableState

import com.pritelor.client.Message

/** Adds the message to the selection, or takes it out when it is already selected. */
internal class SelectionToggle(private val selected: MutableState<Set<String>>, private val m: Message) : Function0<Unit> {
    override fun invoke() {
        selected.value = if (m.key in selected.value) selected.value - m.key else selected.value + m.key
    }
}
