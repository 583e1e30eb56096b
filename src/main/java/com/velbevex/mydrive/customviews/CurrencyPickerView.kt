/*
 * A currency field that shows the stored default currency's symbol and keeps the Currency object
 * itself in the input's tag. Releasing a touch on the field opens a popup that lists every
 * currency in Repository by name. Picking one updates the symbol and the tag and also saves it as
 * the new default. getCurrency reads back the tag, so after setText the shown text and the
 * returned currency can differ.
 */
package com.velbevex.mydrive.customviews

import android.content.Context
import android.util.AttributeSet
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.PopupMenu
import com.velbevex.mydrive.R
import com.velbevex.mydrive.repositories.Repository
import com.velbevex.mydrive.rest.model.Currency
import com.google.android.material.textfield.TextInputEditText

class CurrencyPickerView : RelativeLayout {
    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        init()
    }

    private fun init() {
        inflate(context, R.layout.currency_picker_view, this)
        val defaultCurrency = Repository.localDBManager.defaultCurrency
        findViewById<TextInputEditText>(R.id.currencyEditText).setText(defaultCurrency.symbol)
        findViewById<TextInputEditText>(R.id.currencyEditText).tag = defaultCurrency
        // Returning true consumes every touch, so the field itself never handles it, and the menu
        // opens only on ACTION_UP, once per tap.
        findViewById<TextInputEditText>(R.id.currencyEditText).setOnTouchListener(object: OnTouchListener {
            override fun onTouch(view: View?, event: MotionEvent): Boolean {
                if (event.action == MotionEvent.ACTION_UP) {
                    val popupMenu = getPopupMenu()
                    popupMenu.setOnMenuItemClickListener(object: PopupMenu.OnMenuItemClickListener {
                        override fun onMenuItemClick(item: MenuItem?): Boolean {
                            // Menu titles are currency names, so the title maps back to a
                            // Currency.
                            val pickedCurrency = Repository.getCurrencyFromName(item!!.title.toString())
                            findViewById<TextInputEditText>(R.id.currencyEditText).setText(pickedCurrency.symbol)
                            findViewById<TextInputEditText>(R.id.currencyEditText).tag = pickedCurrency
                            // init reads this same default, so views of this type created later
                            // start with the picked currency.
                            Repository.localDBManager.defaultCurrency = pickedCurrency
                            return true
                        }

                    })
                    popupMenu.show()
                }
                return true
            }
        })
    }

    fun setText(text: String) {
        findViewById<TextInputEditText>(R.id.currencyEditText).setText(text)
    }

    /**
     * init always stores a tag and setText never changes it, so this returns the last picked or
     * default currency, not the shown text.
     */
    fun getCurrency(): Currency {
        return findViewById<TextInputEditText>(R.id.currencyEditText).tag as Currency
    }

    /**
     * A new menu is built on each tap, so it lists whatever Repository.currencyList holds at that
     * moment, titled by name so the click handler can map a title back to a currency.
     */
    private fun getPopupMenu(): PopupMenu {
        val popupMenu = PopupMenu(context, findViewById<TextInputEditText>(R.id.currencyEditText))
        Repository.currencyList.forEach {
            popupMenu.menu.add(it.name)
        }
        return popupMenu
    }
}
