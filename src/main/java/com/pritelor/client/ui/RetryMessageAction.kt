package com.pritelor.client.ui

import com.pritelor.client.ChatRepo
import com.pritelor.client.Message

/** Retries sending the message through the repository. */
internal class RetryMessageAction(private val repo: ChatRepo, private val m: Message) : Function0<Unit> {
    /**
     * Bound to one message at construction, so each call retries that same message.
     */
    override fun invoke() {
        repo.retry(m)
    }
}
