@file:JvmName("SceneWidgetConfigureKt")

package evon.home.widgets

/**
 * Result code for toolbar back, distinct from RESULT_OK and RESULT_CANCELED.
 */
const val RESULT_BACK = 12
