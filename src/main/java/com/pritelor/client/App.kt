package com.pritelor.client

import android.app.Application

/** Holds the one ChatRepo of the process: session, socket and notification channel. */
class App : Application() {
    lateinit var repo: ChatRepo
        private set

    override fun onCreate() {
        super.onCreate()
        repo = ChatRepo(this)
    }
}
