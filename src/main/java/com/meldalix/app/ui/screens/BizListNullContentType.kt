package com.meldalix.app.ui.screens

// Default content type: every item gets null.
internal object BizListNullContentType : Function1<Any?, Nothing?> {
    /**
     * Every item returns null, so all items share one content type.
     */
    override fun invoke(it: Any?): Nothing? = null
}
