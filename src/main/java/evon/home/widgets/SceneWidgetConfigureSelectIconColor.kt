/*
 * Lets the user pick an icon and a color for the chosen scene and returns them as Widget_icon and
 * Widget_color extras on a RESULT_OK intent. The icon and color dialogs report back through the
 * two listener interfaces this activity implements. Their positive callbacks update both the
 * preview and the selection that Accept sends.
 */
package evon.home.widgets

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import evon.home.R

class SceneWidgetConfigureSelectIconColor : AppCompatActivity(), DialogSelectColor.DialogSelectColorListener,
    DialogSelectIcon.DialogSelectIconListener {

    /**
     * Drawable and color resource IDs, held until Accept. If no dialog was used, these defaults
     * are returned.
     */
    var selectedIcon = R.drawable.scene_ic_scene
    var selectedColor = R.color.evonBlue

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scene_widget_configure_select_icon_color)
        // Set first so that leaving by system back yields RESULT_CANCELED, which cancels the whole
        // setup upstream.
        setResult(RESULT_CANCELED)

        val sceneName = intent.getStringExtra("scene_name") ?: getString(R.string.scene)
        findViewById<TextView>(R.id.title_select_engine).text = sceneName

        findViewById<Toolbar>(R.id.toolbar_select_icon).setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        findViewById<Toolbar>(R.id.toolbar_select_icon).setNavigationOnClickListener {
            // The toolbar arrow returns RESULT_BACK instead, so the scene screen stays open on its
            // list.
            setResult(RESULT_BACK)
            finish()
        }

        findViewById<ImageButton>(R.id.button_select_image).setImageResource(selectedIcon)
        findViewById<ImageButton>(R.id.button_select_image).setOnClickListener {
            val dialogIcon = DialogSelectIcon()
            dialogIcon.show(supportFragmentManager, "icon")
        }

        findViewById<Button>(R.id.button_select_color).setOnClickListener {
            val dialogColor = DialogSelectColor()
            dialogColor.show(supportFragmentManager, "color")
        }

        findViewById<Button>(R.id.button_accept).setOnClickListener {
            val resultValue = Intent().putExtra("Widget_icon", selectedIcon).putExtra("Widget_color", selectedColor)
            setResult(RESULT_OK, resultValue)
            finish()
        }
    }

    override fun onIconDialogNegativeClick() {
    }

    override fun onIconDialogPositiveClick(icon: Int) {
        findViewById<ImageButton>(R.id.button_select_image).setImageResource(icon)
        selectedIcon = icon
    }

    override fun onColorDialogNegativeClick() {
    }

    override fun onColorDialogPositiveClick(color: Int) {
        // color is a resource ID, so it is resolved to a real color for the button background,
        // while the ID itself is what gets stored.
        findViewById<Button>(R.id.button_select_color).setBackgroundColor(ContextCompat.getColor(applicationContext, color))
        selectedColor = color;
    }
}
