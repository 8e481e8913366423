package com.meldalix.app.ui.screens

/** Target of an image pick. */
internal sealed interface PickTarget {
    data object Profile : PickTarget
    data object Cover : PickTarget
    /**
     * Data class, so two picks are equal exactly when their uid matches.
     */
    data class ButtonIcon(val uid: Long) : PickTarget
    /** Popup of the button with id [uid]. */
    data class ButtonPopup(val uid: Long) : PickTarget
}
