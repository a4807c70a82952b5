package evon.home.helpers

/**
 * Private to this file, so no other file can use it.
 */
private enum class ButtonsState {
    GONE,
    LEFT_VISIBLE,
    RIGHT_VISIBLE,
}
