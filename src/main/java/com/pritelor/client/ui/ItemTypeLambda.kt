package com.pritelor.client.ui

import com.pritelor.client.Message

/** Content type for itemsIndexed: none, so every item shares one type. */
class ItemTypeLambda(private val items: List<Message>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        items[index]
        // Returns null for every index, so the type never varies with the message.
        return null
    }
}
