/*
 * An inline numeric keypad view that edits whichever bound EditText is current, in place of the
 * system soft keyboard. bind registers fields and turns off their soft input, and its focus and
 * touch listeners set target and show or hide the pad. The digit, backspace and Enter keys then
 * edit target's text at its selection or fire its editor action. The full layout is a digit grid
 * plus a right column with backspace and Enter; on hardware-keypad devices init rebuilds it as a
 * single row. onScan and accent re-label and re-tint keys after construction, and
 * onVisibilityChanged reports each real show or hide.
 */
package kr.velretec.pda.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.min
import kr.velretec.pda.R
import kr.velretec.pda.scan.DeviceProfile

/**
 * Inline numpad.
 * Call [bind] for each EditText it should drive; a [target] follows the focused one.
 * Hidden by default; shown on focus or touch of a bound field.
 */
class NumPad @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : LinearLayout(ctx, attrs) {

    /**
     * The field every key writes to. It is null until a bound field gains focus or is tapped, and
     * each key action returns early while it is null.
     */
    private var target: EditText? = null
    /**
     * Every field passed to bind, used by the deferred focus-loss check to see whether any bound
     * field still holds focus.
     */
    private val bound = mutableListOf<EditText>()
    var onVisibilityChanged: ((Boolean) -> Unit)? = null
    /** When non-null, the `00` key is replaced by a `스캔` key that invokes this. */
    var onScan: (() -> Unit)? = null
        set(v) {
            field = v
            // scanKey is the padded wrapper built by key, so its child 0 is the label TextView.
            val keyTv = (scanKey as LinearLayout).getChildAt(0) as TextView
            // In compact mode the scan key is already labelled and colored.
            if (compact) return
            if (v != null) {
                keyTv.text = "스캔"
                keyTv.textSize = 22f
                keyTv.setTextColor(accent)
            } else {
                keyTv.text = "00"
                keyTv.textSize = 24f
                keyTv.setTextColor(context.getColor(R.color.text))
            }
        }
    /** Compact single-row mode (hardware-keypad handhelds): 스캔 / ⌫ / Enter only. */
    private var compact = false
    /**
     * Wrappers of every Enter key built, kept so the accent setter can re-tint them. After
     * useCompact it holds both the full-layout key and the compact one.
     */
    private val enterKeys = mutableListOf<View>()

    /** Accent color of the Enter key and of the scan key label. */
    var accent: Int = ctx.getColor(R.color.price)
        /** Re-tints the Enter key and, in full mode with a scan action, the scan key label. */
        set(c) {
            // Only the key backgrounds are replaced; Enter text stays white.
            field = c
            for (wrap in enterKeys) {
                val tv = (wrap as LinearLayout).getChildAt(0) as TextView
                tv.background = keyBackground(c)
            }
            // In compact mode the scan key's background was colored when it was built, and this
            // setter leaves it alone.
            if (!compact && onScan != null) {
                val keyTv = (scanKey as LinearLayout).getChildAt(0) as TextView
                keyTv.setTextColor(c)
            }
        }

    /**
     * Density factor for px, which truncates: 3 dp at density 1.5 gives 4 px.
     */
    private val dp = resources.displayMetrics.density
    private fun px(v: Int) = (v * dp).toInt()

    /**
     * Assigned in init before any setter can run. useCompact replaces it with the compact scan
     * key.
     */
    private lateinit var scanKey: View

    init {
        orientation = HORIZONTAL
        setBackgroundColor(ctx.getColor(R.color.pad_bg))
        val pad = px(4)
        setPadding(pad, pad, pad, pad)
        // Starting GONE means the first show() passes its guard and fires
        // onVisibilityChanged(true).
        visibility = GONE

        // --- left: 4x3 number grid ---
        val left = LinearLayout(ctx).apply { orientation = VERTICAL }
        // The left column has weight 3 against 1.25 for the right, so it takes about 3/4.25, or
        // 71%, of the width.
        val rows = listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"))
        for (r in rows) {
            val row = LinearLayout(ctx).apply { orientation = HORIZONTAL }
            for (k in r) {
                row.addView(key(k, ctx.getColor(R.color.key), ctx.getColor(R.color.text), 28f) { type(k) },
                    LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
            }
            left.addView(row, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        }
        val bottom = LinearLayout(ctx).apply { orientation = HORIZONTAL }
        // Weight 2 against 1 for the scan key makes 0 span two of the three grid columns.
        bottom.addView(key("0", ctx.getColor(R.color.key), ctx.getColor(R.color.text), 28f) { type("0") },
            LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 2f))
        scanKey = key("00", ctx.getColor(R.color.key), ctx.getColor(R.color.text), 24f) {
            // When onScan is set, invoke returns Unit, which is non-null, so the elvis branch runs
            // only when onScan is null and the key types 00.
            onScan?.invoke() ?: type("00")
        }
        bottom.addView(scanKey,
            LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        left.addView(bottom, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        addView(left, LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 3f))

        // --- right: actions ---
        val right = LinearLayout(ctx).apply { orientation = VERTICAL }
        val bksp = key("⌫", ctx.getColor(R.color.key_dim), ctx.getColor(R.color.text), 30f) { backspace() }
        // A long press clears the whole field. Returning true consumes the press so the click
        // listener does not also delete a character.
        bksp.setOnLongClickListener { target?.setText(""); it.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS); true }
        right.addView(bksp, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        // Enter uses the accent color so it's clearly the primary action
        val enterKey = key("Enter", ctx.getColor(R.color.price), Color.WHITE, 24f) { enter() }
        enterKeys += enterKey
        right.addView(enterKey,
            LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        addView(right, LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.25f))

        // Devices with a hardware keypad get the compact single-row layout.
        if (DeviceProfile.hardwareKeypad) useCompact()
    }

    /** Compact single-row mode for hardware-keypad handhelds. */
    private fun useCompact() {
        compact = true
        // Drops the full layout that init always builds first.
        removeAllViews()
        scanKey = key("스캔", context.getColor(R.color.price), Color.WHITE, 22f) { onScan?.invoke() }
        addView(scanKey, LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        val bksp = key("⌫", context.getColor(R.color.key_dim), context.getColor(R.color.text), 28f) { backspace() }
        bksp.setOnLongClickListener { target?.setText(""); it.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS); true }
        addView(bksp, LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        val enterKey = key("Enter", context.getColor(R.color.price), Color.WHITE, 24f) { enter() }
        enterKeys += enterKey
        // Weights 1, 1 and 1.4 give Enter 1.4/3.4, about 41% of the row.
        addView(enterKey, LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.4f))
    }

    /** In compact mode, use a fixed row height. */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // This runs on every attach. It overrides any height from the parent's params, and does
        // nothing if no params are set yet.
        if (compact) layoutParams = layoutParams?.apply {
            height = px(72)
        }
    }

    private fun key(label: String, bg: Int, fg: Int, size: Float, onTap: () -> Unit): View {
        val tv = TextView(context).apply {
            text = label; gravity = Gravity.CENTER; textSize = size
            setTypeface(typeface, Typeface.BOLD); setTextColor(fg)
            background = keyBackground(bg)   // pressed state darkens for tactile feedback
            isClickable = true; isFocusable = false
            setOnClickListener { performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY); onTap() }
        }
        // The 3 dp padding on each key leaves a 6 dp gap between neighbours.
        return LinearLayout(context).apply { setPadding(px(3), px(3), px(3), px(3)); addView(tv, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)) }
    }

    private fun keyBackgroundShape(c: Int) = GradientDrawable().apply {
        setColor(c); cornerRadius = 12 * dp
    }

    private fun keyBackground(bg: Int): android.graphics.drawable.StateListDrawable = android.graphics.drawable.StateListDrawable().apply {
        // Forces alpha to 0xFF, so the pressed shade is opaque even when bg is translucent, while
        // the normal state keeps bg's own alpha.
        val shown = bg and 0xFFFFFF or 0xFF000000.toInt()
        val pressed = darken(shown)
        // A StateListDrawable uses the first state that matches. The empty set matches everything,
        // so it must come after the pressed state.
        addState(intArrayOf(android.R.attr.state_pressed), keyBackgroundShape(pressed))
        addState(intArrayOf(), keyBackgroundShape(bg))
    }

    private fun darken(c: Int): Int {
        // Each channel is scaled to 80% with integer division: 255 becomes 204 and 128 becomes
        // 102.
        val r = (c shr 16 and 0xFF) * 8 / 10
        val g = (c shr 8  and 0xFF) * 8 / 10
        val b = (c and 0xFF)        * 8 / 10
        return 0xFF000000.toInt() or (r shl 16) or (g shl 8) or b
    }

    /** Wire a field: showOnFocus opens the pad when it gains focus.
     *  Also listens for touches so tapping a field re-shows the pad after it was hidden. */
    fun bind(et: EditText, showOnFocus: Boolean) {
        bound += et
        // This keeps the system keyboard from opening when the field takes focus.
        et.showSoftInputOnFocus = false
        // This replaces any focus listener already set on et.
        et.setOnFocusChangeListener { _, has ->
            if (has) {
                target = et
                if (showOnFocus) show()
            } else if (target === et) {
                // The touch listener may have just re-shown the pad; defer so it can win the focus race.
                post { if (bound.none { it.hasFocus() }) hide() }
            }
        }
        // Returning false lets the EditText still handle the touch itself, such as placing the
        // cursor and taking focus.
        et.setOnTouchListener { _, ev ->
            if (ev.action == android.view.MotionEvent.ACTION_UP) {
                target = et   // retarget immediately so digits go to the tapped field
                // Posted so it runs after the current touch and focus handling, in queue order
                // with the deferred focus-loss check.
                post { show() }
            }
            false
        }
    }

    fun show() {
        // Makes show idempotent so the callback reports only real transitions, and hide works the
        // same way.
        if (visibility == VISIBLE) return
        visibility = VISIBLE
        onVisibilityChanged?.invoke(true)
    }

    fun hide() {
        if (visibility != VISIBLE) return
        visibility = GONE
        onVisibilityChanged?.invoke(false)
    }

    private fun type(s: String) {
        val et = target ?: return
        // A missing selection reports -1, which is coerced to 0. A backward drag gives start >
        // end, so min and max order the range.
        val a = et.selectionStart.coerceAtLeast(0); val b = et.selectionEnd.coerceAtLeast(0)
        val s0 = min(a, b)
        et.text.replace(s0, maxOf(a, b), s)
        // With "1234", the cursor at 2 and "00" typed, the text becomes "120034" and the cursor 4.
        // Capping at the length covers an input filter shortening what was inserted.
        et.setSelection((s0 + s.length).coerceAtMost(et.text.length))
    }

    private fun backspace() {
        val et = target ?: return
        val a = et.selectionStart.coerceAtLeast(0); val b = et.selectionEnd.coerceAtLeast(0)
        // A selection is deleted whole; otherwise the character before the cursor goes. At
        // position 0 nothing happens.
        if (a != b) et.text.delete(min(a, b), maxOf(a, b))
        else if (a > 0) et.text.delete(a - 1, a)
    }

    private fun enter() {
        val et = target ?: return
        // This delivers the done action to et as if the soft keyboard's done key were pressed, so
        // the field's editor-action listener handles Enter.
        et.onEditorAction(EditorInfo.IME_ACTION_DONE)
    }
}
