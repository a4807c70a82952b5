package evon.home.helpers

/**
 * Which swipe buttons of a row are shown.
 */
internal enum class ButtonsState {
    GONE,
    LEFT_VISIBLE,
    RIGHT_VISIBLE,
}
