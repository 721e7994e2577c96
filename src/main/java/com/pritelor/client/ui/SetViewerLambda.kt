package com.pritelor.client.ui

import androidx.compose.runtime.MutableState

/** Sets the item shown in the full-screen viewer. */
internal class SetViewerLambda(private val viewer: MutableState<Any?>) : Function1<Any, Unit> {
    /**
     * The parameter is non-null, so this can never reset the viewer to null.
     */
    override fun invoke(model: Any) {
        viewer.value = model
    }
}
