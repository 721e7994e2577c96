package com.pritelor.client.ui

import com.pritelor.client.Message

/** Maps a list index to the item's key for itemsIndexed. */
class ItemKeyLambda(private val key: (Int, Message) -> Any, private val items: List<Message>) : Function1<Int, Any> {
    /**
     * An index outside items throws from the list lookup.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
