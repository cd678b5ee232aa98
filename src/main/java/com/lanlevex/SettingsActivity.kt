/*
 * Binds every control to a Prefs getter and setter. onCreate wires the listeners first and then
 * calls loadControls, which fills the controls with the loading flag up so their listeners write
 * nothing back. After that, each user change is saved at once and then goes through
 * settingsChanged. settingsChanged redraws PreviewView from Prefs and, through sendToOverlay,
 * refreshes the overlay only if it is running. onResume and onPause use the same guarded path to
 * send ACTION_HIDE and ACTION_SHOW.
 */
package com.lanlevex

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

/**
 * Every control writes its value to Prefs at once, redraws the preview and, when the overlay runs,
 * sends it ACTION_REFRESH. While this screen is in front a running overlay is hidden.
 */
class SettingsActivity : AppCompatActivity() {

    /**
     * One row of swatches tied to a Prefs colour getter and setter. withAuto puts the
     * automatic-contrast swatch in front, and in colorRows only the handle row sets it.
     */
    private class ColorRow(
        val rowId: Int,
        val get: (Context) -> Int,
        val set: (Context, Int) -> Unit,
        val withAuto: Boolean = false
    )

    /** toValue turns a slider position into the value saved; text shows it as a percentage of max. */
    private class Slider(
        val seekId: Int,
        val valId: Int,
        val max: Int,
        val position: (Context) -> Int,
        val toValue: (Int) -> Int,
        val save: (Context, Int) -> Unit
    ) {
        /**
         * The multiply comes before the divide, and integer division truncates. For example,
         * position 64 becomes alpha 128 through sliderToAlpha, and 128 * 100 / 255 = 50, shown as
         * "50%". For feather, max is 100 and toValue is the identity, so the text is the position
         * itself.
         */
        fun text(position: Int) = "${toValue(position) * 100 / max}%"
    }

    /**
     * Each entry names the LinearLayout its swatches go into. The getter and setter are Prefs
     * functions that take the Context.
     */
    private val colorRows = listOf(
        ColorRow(R.id.colorRowInner, Prefs::getInnerColor, Prefs::setInnerColor),
        ColorRow(R.id.colorRowBand, Prefs::getBandColor, Prefs::setBandColor),
        ColorRow(R.id.colorRowHandle, Prefs::getHandleColor, Prefs::setHandleColor, withAuto = true),
        ColorRow(R.id.colorRowTab, Prefs::getTabColor, Prefs::setTabColor)
    )

    /**
     * The three alpha sliders place the thumb at alphaToSlider of the saved alpha and save
     * sliderToAlpha of the position. The tab slider also raises the saved value to MIN_TAB_ALPHA,
     * so dragging it to 0 stores the floor rather than 0. Feather stores its 0..100 position
     * unchanged.
     */
    private val sliders = listOf(
        Slider(R.id.seekInnerAlpha, R.id.valInnerAlpha, 255,
            { Prefs.alphaToSlider(Prefs.getInnerAlpha(it)) }, Prefs::sliderToAlpha, Prefs::setInnerAlpha),
        Slider(R.id.seekBandAlpha, R.id.valBandAlpha, 255,
            { Prefs.alphaToSlider(Prefs.getBandAlpha(it)) }, Prefs::sliderToAlpha, Prefs::setBandAlpha),
        Slider(R.id.seekTabAlpha, R.id.valTabAlpha, 255,
            { Prefs.alphaToSlider(Prefs.getTabAlpha(it)) },
            { Prefs.sliderToAlpha(it).coerceAtLeast(Prefs.MIN_TAB_ALPHA) }, Prefs::setTabAlpha),
        Slider(R.id.seekFeather, R.id.valFeather, 100, Prefs::getFeather, { it }, Prefs::setFeather)
    )

    /**
     * Assigned in onCreate before loadControls and updatePreview read them. Touching them any
     * earlier throws.
     */
    private lateinit var preview: PreviewView
    private lateinit var switchTabLeft: CompoundButton
    private lateinit var switchRemember: CompoundButton
    private lateinit var switchSymmetricResize: CompoundButton

    /** Set while the controls are filled from Prefs, so their listeners save nothing. */
    private var loading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        preview = findViewById(R.id.preview)
        switchTabLeft = findViewById(R.id.switchTabLeft)
        switchRemember = findViewById(R.id.switchRemember)
        switchSymmetricResize = findViewById(R.id.switchSymmetricResize)

        // Each listener captures its own slider and label. The label updates on every progress
        // change, including ones made in code, but the value is saved only outside loadControls.
        for (slider in sliders) {
            val label = findViewById<TextView>(slider.valId)
            findViewById<SeekBar>(slider.seekId).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    label.text = slider.text(progress)
                    if (!loading) {
                        // What is saved is toValue(progress), not the raw position, so the tab
                        // floor is applied before Prefs sees the value.
                        slider.save(this@SettingsActivity, slider.toValue(progress))
                        settingsChanged()
                    }
                }
                override fun onStartTrackingTouch(seekBar: SeekBar) {}
                override fun onStopTrackingTouch(seekBar: SeekBar) {}
            })
        }

        // Checked means TAB_SIDE_LEFT and unchecked means TAB_SIDE_RIGHT. loadControls applies the
        // same mapping in reverse.
        onSwitch(switchTabLeft) { Prefs.setTabSide(this, if (it) Prefs.TAB_SIDE_LEFT else Prefs.TAB_SIDE_RIGHT) }
        onSwitch(switchRemember) { Prefs.setRememberPosition(this, it) }
        onSwitch(switchSymmetricResize) { Prefs.setSymmetricResize(this, it) }

        findViewById<Button>(R.id.btnReset).setOnClickListener { confirmReset() }
        // Stops the service directly, without the isRunning check that sendToOverlay makes.
        findViewById<Button>(R.id.btnStop).setOnClickListener {
            stopService(Intent(this, OverlayService::class.java))
        }

        // This must come after the listeners are set, so the fill runs under the loading guard.
        // updatePreview then draws the stored values once, since the guarded listeners did not.
        loadControls()
        updatePreview()
    }

    override fun onResume() {
        super.onResume()
        // The overlay would cover this screen and hide what the preview shows.
        sendToOverlay(OverlayService.ACTION_HIDE)
    }

    override fun onPause() {
        super.onPause()
        // Pairs with onResume: a running overlay reappears when this screen leaves the front.
        // SettingsActivityTest shows the band that comes back carries the values changed
        // meanwhile.
        sendToOverlay(OverlayService.ACTION_SHOW)
    }

    /**
     * All three switches share this handler. The lambda receives the new checked state, and
     * nothing is saved or refreshed while loading is set.
     */
    private fun onSwitch(switch: CompoundButton, save: (Boolean) -> Unit) {
        switch.setOnCheckedChangeListener { _, checked ->
            if (!loading) {
                save(checked)
                settingsChanged()
            }
        }
    }

    private fun loadControls() {
        // Setting progress and isChecked fires the listeners. The flag stops them from writing
        // back the values just read and from sending refreshes.
        loading = true
        for (slider in sliders) {
            val position = slider.position(this)
            findViewById<SeekBar>(slider.seekId).progress = position
            // Set here too, because the listener does not run when the position is unchanged.
            findViewById<TextView>(slider.valId).text = slider.text(position)
        }
        switchTabLeft.isChecked = Prefs.getTabSide(this) == Prefs.TAB_SIDE_LEFT
        switchRemember.isChecked = Prefs.getRememberPosition(this)
        switchSymmetricResize.isChecked = Prefs.getSymmetricResize(this)
        // Colour rows are rebuilt rather than updated, so the selection mark follows the stored
        // colour.
        colorRows.forEach { fillColorRow(it) }
        loading = false
    }

    /** Preset swatches, then a custom one, and for the handle the automatic contrast first. */
    private fun fillColorRow(row: ColorRow) {
        // Clearing first stops repeated calls, after each pick or after a reset, from stacking a
        // second set of swatches.
        val layout = findViewById<LinearLayout>(row.rowId)
        layout.removeAllViews()
        val current = row.get(this)
        if (row.withAuto) {
            layout.addView(swatch(null, current == Prefs.HANDLE_COLOR_AUTO, "") { pickColor(row, Prefs.HANDLE_COLOR_AUTO) })
        }
        for (color in PRESET_COLORS) {
            layout.addView(swatch(color, current == color, "") { pickColor(row, color) })
        }
        // The custom swatch is marked as selected when the stored colour is neither auto nor a
        // preset, and it then shows that colour. Otherwise it shows Color.GRAY with the alpha bits
        // masked off, matching the 24-bit form used for swatch colours.
        val custom = current != Prefs.HANDLE_COLOR_AUTO && current !in PRESET_COLORS
        layout.addView(swatch(if (custom) current else Color.GRAY and 0xFFFFFF, custom, "+") { askCustomColor(row) })
    }

    /** A null color is the automatic contrast swatch, half black and half white. */
    private fun swatch(color: Int?, selected: Boolean, text: String, onClick: () -> Unit): View {
        // Sizes are in dp scaled by density: at density 2, a swatch is 72 px square with 8 px
        // margins.
        val dp = resources.displayMetrics.density
        // The grey is used only to pick the mark colour for the auto swatch; that swatch paints
        // its own gradient.
        val fill = color ?: 0x808080
        // The mark colour is used for the "+" text and the selected ring. RulesTest shows that
        // black at full alpha gives opaque white.
        val mark = DrawUtils.contrastColor(fill, 255, 0xFF)
        val background = if (color == null) {
            // The four colour stops are spread evenly, so black holds over the first third, white
            // over the last third, and the two blend between.
            GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(Color.BLACK, Color.BLACK, Color.WHITE, Color.WHITE))
        } else {
            // Setting the alpha bits makes the 24-bit stored colour fully opaque.
            GradientDrawable().apply { setColor(fill or 0xFF000000.toInt()) }
        }
        // The chosen swatch is round with a thick ring in the contrasting colour; the others are
        // squares with a thin grey one.
        if (selected) background.shape = GradientDrawable.OVAL
        // The stroke is 4 dp when selected and 1 dp otherwise; toInt rounds it down to whole
        // pixels.
        background.setStroke(((if (selected) 4 else 1) * dp).toInt(), if (selected) mark else Color.GRAY)
        return TextView(this).apply {
            this.text = text
            gravity = Gravity.CENTER
            setTextColor(mark)
            this.background = background
            // Mirrors the stored choice, and SettingsActivityTest reads it to find the chosen
            // swatch.
            isSelected = selected
            layoutParams = LinearLayout.LayoutParams((36 * dp).toInt(), (36 * dp).toInt()).apply {
                setMargins((4 * dp).toInt(), (4 * dp).toInt(), (4 * dp).toInt(), (4 * dp).toInt())
            }
            setOnClickListener { onClick() }
        }
    }

    /**
     * Saves the colour, then rebuilds only this row so its mark moves, then refreshes the preview
     * and the overlay.
     */
    private fun pickColor(row: ColorRow, color: Int) {
        row.set(this, color)
        fillColorRow(row)
        settingsChanged()
    }

    private fun askCustomColor(row: ColorRow) {
        val current = row.get(this)
        val input = EditText(this).apply {
            // Prefills the field as #RRGGBB, so 0x336699 shows as "#336699". For the auto value
            // the field starts empty.
            setText(if (current == Prefs.HANDLE_COLOR_AUTO) "" else String.format("#%06X", current and 0xFFFFFF))
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.custom_colour_title)
            .setView(input)
            .setPositiveButton(R.string.btn_ok) { _, _ ->
                // Input that is no colour is refused and changes nothing.
                val color = try {
                    // Color.parseColor accepts forms such as #RRGGBB and #AARRGGBB, and throws
                    // IllegalArgumentException for anything else.
                    Color.parseColor(input.text.toString().trim())
                } catch (e: IllegalArgumentException) {
                    return@setPositiveButton
                }
                // Alpha from an #AARRGGBB entry is dropped, so the saved colour has the same
                // 24-bit form as the presets.
                pickColor(row, color and 0xFFFFFF)
            }
            .setNegativeButton(R.string.btn_cancel, null)
            .show()
    }

    private fun confirmReset() {
        AlertDialog.Builder(this)
            .setTitle(R.string.reset_confirm_title)
            .setMessage(R.string.reset_confirm_msg)
            .setPositiveButton(R.string.btn_reset) { _, _ ->
                Prefs.resetAll(this)
                // Refilling under the loading guard keeps the reset values from being written
                // again. settingsChanged then pushes them to the preview and the overlay once.
                loadControls()
                settingsChanged()
            }
            .setNegativeButton(R.string.btn_cancel, null)
            .show()
    }

    /**
     * The single path after each saved change. Both the preview and the overlay read from Prefs,
     * not from the control.
     */
    private fun settingsChanged() {
        updatePreview()
        sendToOverlay(OverlayService.ACTION_REFRESH)
    }

    private fun updatePreview() {
        preview.innerColor = Prefs.getInnerColor(this)
        preview.innerAlpha = Prefs.getInnerAlpha(this)
        preview.bandColor = Prefs.getBandColor(this)
        preview.bandAlpha = Prefs.getBandAlpha(this)
        preview.tabColor = Prefs.getTabColor(this)
        preview.tabAlpha = Prefs.getTabAlpha(this)
        preview.tabSide = Prefs.getTabSide(this)
        preview.handleColorOverride = Prefs.getHandleColor(this)
        // Feather is stored as a unitless 0..100 value, and featherToPx scales it by density.
        // RulesTest shows 100 gives 30 px at density 1.
        preview.featherPx = Prefs.featherToPx(Prefs.getFeather(this), resources.displayMetrics.density)
        preview.refresh()
    }

    /** Only a running overlay is told; a service that is not running is never started from here. */
    private fun sendToOverlay(action: String) {
        // isRunning is a static flag on OverlayService. startService with an action delivers the
        // intent to the running instance's onStartCommand.
        if (OverlayService.isRunning) {
            startService(Intent(this, OverlayService::class.java).setAction(action))
        }
    }

    companion object {
        /**
         * These are 24-bit RGB values with no alpha, compared directly with stored colours in
         * fillColorRow.
         */
        private val PRESET_COLORS = listOf(0x000000, 0x404040, 0xFFFFFF, 0xFFEB3B, 0x1565C0, 0xC62828)
    }
}
