/*
 * Turns a leftward swipe on a RecyclerView row into a held-open tray with two buttons, instead of
 * a dismissal. ItemTouchHelper callbacks draw the row's offset. A chain of RecyclerView touch
 * listeners, each replacing the one before, tracks the release, the next press and the next lift.
 * A release past the button width holds the row open and turns off item clicks; the next lift
 * resets the row, turns clicks back on, and passes a tap inside the edit or delete area to
 * SwipeControllerActions with the row's adapter position. The draw callbacks and those listeners
 * share the mutable fields below.
 */
package evon.home.helpers

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.ItemTouchHelper.*
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import evon.home.R

/**
 * Helper to swipe a view, process touch with canvas, render canvas underneath view
 */
class SwipeController(
    private var buttonsActions: SwipeControllerActions,
    private val context: Context
) :
    Callback() {
    /**
     * Set true on a lift or cancel; convertToAbsoluteDirection reads it to stop the swipe, and it
     * then stays true only while a tray is open.
     */
    private var swipeBack = false
    /**
     * Any state but GONE pins the row's offset in onChildDraw, and only RIGHT_VISIBLE makes
     * drawButtons paint anything.
     */
    private var buttonShowedState: ButtonsState = ButtonsState.GONE
    /**
     * Offset in pixels that a release must pass to open the tray; an open tray holds the row at
     * twice this, 300.
     */
    private val buttonWidth = 150f
    /**
     * Last row passed to onChildDraw, kept so onDraw can repaint its buttons; cleared once a tap
     * closes the tray.
     */
    private var currentItemViewHolder: ViewHolder? = null
    /**
     * Hit areas from the latest drawButtons call, in the list's own coordinates, compared with the
     * x and y of a touch; null whenever no tray is drawn.
     */
    private var editButton: RectF? = null
    private var deleteButton: RectF? = null


    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: ViewHolder): Int {
        // No drag directions and only leftward swipe, so dX is normally zero or negative.
        return makeMovementFlags(ACTION_STATE_IDLE, LEFT)
    }

    /**
     * Dragging items to a new position is not supported
     */
    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: ViewHolder,
        target: ViewHolder
    ): Boolean {
        return false
    }

    override fun convertToAbsoluteDirection(flags: Int, layoutDirection: Int): Int {
        // Returning 0 leaves ItemTouchHelper with no swipe direction, so the lifted row is not
        // dismissed; the flag then stays true only while a tray is open, so later releases stay
        // blocked until the tap handler clears it.
        if (swipeBack) {
            swipeBack = buttonShowedState != ButtonsState.GONE
            return 0
        }
        return super.convertToAbsoluteDirection(flags, layoutDirection)
    }

    override fun onChildDraw(
        c: Canvas,
        recyclerView: RecyclerView,
        viewHolder: ViewHolder,
        dX: Float,
        dY: Float,
        actionState: Int,
        isCurrentlyActive: Boolean
    ) {
        var dXVar = dX
        if (actionState == ACTION_STATE_SWIPE) {
            if (buttonShowedState != ButtonsState.GONE) {
                // Example: tray open as RIGHT_VISIBLE and the finger at dX -120; min(-120, -300)
                // gives -300, so the row stays shifted far enough to show both buttons.
                if (buttonShowedState == ButtonsState.LEFT_VISIBLE) dXVar = Math.max(dXVar, buttonWidth)
                if (buttonShowedState == ButtonsState.RIGHT_VISIBLE) dXVar = Math.min(dXVar, -buttonWidth * 2)
                super.onChildDraw(c, recyclerView, viewHolder, dXVar, dY, actionState, isCurrentlyActive)
            }
            else {
                // With no tray open, the listener is set again on every frame so it holds the
                // latest dX; the row itself is drawn by the check below.
                setTouchListener(c, recyclerView, viewHolder, dXVar, dY, actionState, isCurrentlyActive)
            }
        }
        if (buttonShowedState == ButtonsState.GONE) {
            super.onChildDraw(c, recyclerView, viewHolder, dXVar, dY, actionState, isCurrentlyActive)
        }
        currentItemViewHolder = viewHolder
        drawButtons(c, viewHolder)
    }


    private fun setTouchListener(
        c: Canvas,
        recyclerView: RecyclerView,
        viewHolder: ViewHolder,
        dX: Float,
        dY: Float,
        actionState: Int,
        isCurrentlyActive: Boolean
    ) {
        // Replaces any earlier listener on the list; returning false lets ItemTouchHelper and the
        // list still handle the event.
        recyclerView.setOnTouchListener(fun(_: View, event: MotionEvent): Boolean {
            swipeBack =
                event.action == MotionEvent.ACTION_CANCEL || event.action == MotionEvent.ACTION_UP
            if (swipeBack) {
                // Example: a release at dX -200 opens the tray; at -100 the state stays GONE and
                // the row is not held.
                if (dX < -buttonWidth) {
                    buttonShowedState = ButtonsState.RIGHT_VISIBLE
                } else if (dX > buttonWidth) {
                    buttonShowedState = ButtonsState.LEFT_VISIBLE
                }
                if (buttonShowedState != ButtonsState.GONE) {
                    // Tray open: wait for a new press, and mark the rows not clickable so the next
                    // tap does not also count as a row click.
                    setTouchDownListener(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                    setItemsClickable(recyclerView, false)
                }
            }
            return false
        })
    }

    private fun setTouchDownListener(
        c: Canvas,
        recyclerView: RecyclerView,
        viewHolder: ViewHolder,
        dX: Float,
        dY: Float,
        actionState: Int,
        isCurrentlyActive: Boolean
    ) {
        recyclerView.setOnTouchListener(fun(_: View, event: MotionEvent): Boolean {
            // Only a fresh press arms the lift listener, so the tray closes only after a full
            // press and lift that follow its opening.
            if (event.action == MotionEvent.ACTION_DOWN) {
                setTouchUpListener(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
            }
            return false
        })
    }

    private fun setTouchUpListener(
        c: Canvas,
        recyclerView: RecyclerView,
        viewHolder: ViewHolder,
        dX: Float,
        dY: Float,
        actionState: Int,
        isCurrentlyActive: Boolean
    ) {
        recyclerView.setOnTouchListener(fun(_: View, event: MotionEvent): Boolean {
            if (event.action == MotionEvent.ACTION_UP) {

                // An offset of 0 puts the row back at rest, using the canvas and flags captured
                // when the tray opened.
                super@SwipeController.onChildDraw(c, recyclerView, viewHolder, 0f, dY, actionState, isCurrentlyActive)
                // A listener that ignores every event ends the chain until a later swipe sets a
                // new one.
                recyclerView.setOnTouchListener(fun(_: View, _: MotionEvent): Boolean { return false })
                setItemsClickable(recyclerView, true)
                swipeBack = false
                // The rectangles hold the last drawn positions, and a lift outside both only
                // closes the tray; the two areas meet at one edge and RectF.contains leaves out
                // the right edge, so at most one action fires.
                if (editButton != null && editButton!!.contains(event.x, event.y)) {
                    buttonsActions.onEditClicked(viewHolder.adapterPosition)
                }
                else if (deleteButton != null && deleteButton!!.contains(event.x, event.y)) {
                    buttonsActions.onDeleteClicked(viewHolder.adapterPosition)
                }
                buttonShowedState = ButtonsState.GONE
                currentItemViewHolder = null
            }
            return false
        })
    }

    private fun setItemsClickable(recyclerView: RecyclerView, isClickable: Boolean) {
        // Covers only the rows attached as children right now.
        for (i in 0 until recyclerView.childCount) {
            recyclerView.getChildAt(i).isClickable = isClickable
        }
    }

    private fun drawButtons(c: Canvas, viewHolder: ViewHolder) {
        // Cleared first so that, with the tray closed, no old area can catch a tap.
        editButton = null
        deleteButton = null
        if (buttonShowedState === ButtonsState.RIGHT_VISIBLE) {
            // Example: 150 - 20 gives 130, so edit spans from right-260 to right-130 and delete
            // covers the last 130 pixels, inside the 300-pixel gap the open row leaves.
            val editBtnWidth = buttonWidth - 20
            val itemView = viewHolder.itemView
            val p = Paint()
            editButton = RectF(
                itemView.right - 2 * editBtnWidth,
                itemView.top.toFloat(),
                itemView.right - editBtnWidth,
                itemView.bottom.toFloat()
            )
            // The fill is transparent, so only the icons show.
            p.color = Color.TRANSPARENT
            c.drawRoundRect(editButton!!, 16f, 16f, p)
            drawVector(R.drawable.ic_edit_white_24dp, c, editButton!!)

            deleteButton = RectF(
                itemView.right - editBtnWidth,
                itemView.top.toFloat(),
                itemView.right.toFloat(),
                itemView.bottom.toFloat()
            )
            p.color = Color.TRANSPARENT
            c.drawRoundRect(deleteButton!!, 16f, 16f, p)
            drawVector(R.drawable.ic_delete_white_24dp, c, deleteButton!!)

        }
    }

    private fun drawText(text: String, c: Canvas, button: RectF, p: Paint) {
        val textSize = 60f
        p.color = Color.WHITE
        p.isAntiAlias = true
        p.textSize = textSize
        val textWidth = p.measureText(text)
        // Centres the text across by its measured width; the baseline sits half the text size
        // below the centre line.
        c.drawText(text, button.centerX() - textWidth / 2, button.centerY() + textSize / 2, p)
    }

    private fun drawVector(vector: Int, c: Canvas, button: RectF) {
        val widthHeight = 80
        // The !! throws if the resource cannot be built as a vector drawable.
        val drawable = VectorDrawableCompat.create(context.resources, vector, null)!!
        drawable.setBounds(0,0, widthHeight, widthHeight)
        // Example: a button centred at (1000, 90) gives an offset of (960, 50), which centres the
        // 80-pixel icon; translating back restores the canvas for later drawing.
        val dx =  button.centerX() - widthHeight / 2f
        val dy = button.centerY() - widthHeight / 2f
        c.translate(dx, dy)
        drawable.draw(c)
        c.translate(-dx, -dy)
    }

    fun onDraw(c: Canvas) {
        // Repaints the tray for the row onChildDraw last saw; after a tap closes the tray no row
        // is kept, so nothing is drawn.
        if (currentItemViewHolder != null) {
            drawButtons(c, currentItemViewHolder!!)
        }
    }

    /**
     * Called when view is swiped by the user and the corresponding effects are removed
     */
    override fun onSwiped(viewHolder: ViewHolder, direction: Int) { }
}
