package evon.home.widgets

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import androidx.constraintlayout.helper.widget.Flow
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import evon.home.R

class DialogSelectIcon : DialogFragment() {
    /** Interface that the host activity needs to implement to receive the result from this dialog */
    interface DialogSelectIconListener {
        /**
         * The value is an R.drawable resource id, as read from the generated R class below.
         */
        fun onIconDialogPositiveClick(icon: Int)
        fun onIconDialogNegativeClick()
    }

    // Listener
    internal lateinit var listener: DialogSelectIconListener

    /**
     * Init the [listener] instance with the [context]. If this throws an exception then the [context] doesn't implement the [DialogSelectIconListener] interface
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        try {
            this.listener = context as DialogSelectIconListener
        }
        catch (e: ClassCastException) {
            throw ClassCastException((context.toString() + " must implement DialogSelectIconListener"))
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val act = this.activity
        var dialog: AlertDialog? = null

        if (act != null) {
            val builder = AlertDialog.Builder(act)
            val inflater = requireActivity().layoutInflater
            val dialogView = inflater.inflate(R.layout.fragment_dialog_select_icon, null)

            builder.setView(dialogView)
                .setNegativeButton(R.string.cancel) { _, _ -> listener.onIconDialogNegativeClick() }


            // Init parent containing all images
            val parentContainer =  dialogView.findViewById<ConstraintLayout>(R.id.image_layout)
            val imageFlow =  dialogView.findViewById<Flow>(R.id.image_flow)


            // Init all scene's R.drawables
            for (field in R.drawable::class.java.fields) {
                if (field.name.startsWith("scene_")) {
                    // For each icon create a new image button
                    val imageId = field.getInt(null)
                    val newIconImage = ImageButton(imageFlow.context)
                    newIconImage.setImageResource(imageId)
                    newIconImage.layoutParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT)
                    // Flow places its children by view id, so each button needs a unique id before
                    // it is added.
                    newIconImage.id = View.generateViewId()
                    // Every icon button shares the evonBlue background.
                    newIconImage.setBackgroundColor(resources.getColor(R.color.evonBlue))

                    // Add on click event
                    newIconImage.setOnClickListener { listener.onIconDialogPositiveClick(imageId); dismiss() }

                    // Add to parent layouts
                    parentContainer.addView(newIconImage)
                    // The button has to be a child of the ConstraintLayout first; the Flow only
                    // positions it by id.
                    imageFlow.addView(newIconImage)
                }
            }

            // Create the AlertDialog object and return it
            dialog = builder.create()
        }

        return dialog ?: throw IllegalStateException("Activity cannot be null")
    }
}
