package com.pritelor.client.ui

import androidx.compose.runtime.MutableState

/** Sets the item shown in the full-screen viewer. */
internal class SetViewerLambda(private val viewerDelegate: MutableState<Any?>) : Function1<Any, Unit> {
    /**
     * The parameter is non-null, so this can never reset the viewer to null.
     */
    override fun invoke(viewer: Any) {
        viewerDelegate.value = viewer
    }
}
