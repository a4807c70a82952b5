/*
 * Shows a dialog with seven fixed color buttons and a cancel button, and reports the choice to the
 * hosting context. onAttach casts that context to the listener interface and keeps it.
 * onCreateDialog inflates the layout and wires each button to pass a color resource id to that
 * listener. The listener must be set before any button is clicked.
 */
package evon.home.widgets

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.Button
import androidx.fragment.app.DialogFragment
import evon.home.R

class DialogSelectColor : DialogFragment() {
    /** Interface that the host activity needs to implement to receive the result from this dialog */
    interface DialogSelectColorListener {
        /**
         * Receives a color resource id, not a resolved color value; for example, tapping red
         * passes R.color.evonRed.
         */
        fun onColorDialogPositiveClick(color: Int)
        /**
         * Fired only by the cancel button; color buttons dismiss the dialog without calling it.
         */
        fun onColorDialogNegativeClick()
    }

    // Listener
    internal lateinit var listener: DialogSelectColorListener

    /**
     * Init the [listener] instance with the [context]. If this throws an exception then the [context] doesn't implement the [DialogSelectColorListener] interface
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        try {
            this.listener = context as DialogSelectColorListener
        }
        catch (e: ClassCastException) {
            // Keeps the ClassCastException type but adds a message naming the host context.
            throw ClassCastException((context.toString() + " must implement DialogSelectColorListener"))
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val act = this.activity
        // Stays null when no activity is attached, so the return below throws instead of returning
        // a dialog.
        var dialog: AlertDialog? = null

        if (act != null) {
            val builder = AlertDialog.Builder(act)
            val inflater = requireActivity().layoutInflater
            // With a null root, the layout's root parameters are not applied; the builder attaches
            // the view itself through setView.
            val dialogView = inflater.inflate(R.layout.fragment_dialog_select_color, null)

            builder.setView(dialogView)
                .setNegativeButton(R.string.cancel) { _, _ -> listener.onColorDialogNegativeClick() }

            // Get all buttons
            val blueButton =  dialogView.findViewById<Button>(R.id.button_blue)
            val redButton =  dialogView.findViewById<Button>(R.id.button_red)
            val purpleButton =  dialogView.findViewById<Button>(R.id.button_purple)
            val brownButton =  dialogView.findViewById<Button>(R.id.button_brown)
            val yellowButton =  dialogView.findViewById<Button>(R.id.button_yellow)
            val greenButton =  dialogView.findViewById<Button>(R.id.button_green)
            val grayButton =  dialogView.findViewById<Button>(R.id.button_gray)


            // - When the color is selected -> Notify widget configuration
            blueButton.setOnClickListener { listener.onColorDialogPositiveClick(R.color.evonBlue); dismiss() }
            // Each button passes its own color resource id and then dismisses, so a single tap
            // ends the dialog.
            redButton.setOnClickListener { listener.onColorDialogPositiveClick(R.color.evonRed); dismiss() }
            purpleButton.setOnClickListener { listener.onColorDialogPositiveClick(R.color.evonPurple); dismiss() }
            brownButton.setOnClickListener { listener.onColorDialogPositiveClick(R.color.evonBrown); dismiss() }
            yellowButton.setOnClickListener { listener.onColorDialogPositiveClick(R.color.evonYellow); dismiss() }
            greenButton.setOnClickListener { listener.onColorDialogPositiveClick(R.color.evonGreen); dismiss() }
            grayButton.setOnClickListener { listener.onColorDialogPositiveClick(R.color.evonGray); dismiss() }


            // Create the AlertDialog object and return it
            dialog = builder.create()
        }

        return dialog ?: throw IllegalStateException("Activity cannot be null")
    }
}
