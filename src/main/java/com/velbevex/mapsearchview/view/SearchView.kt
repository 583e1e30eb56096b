/*
 * Provides a collapsible map search bar: a search icon that opens into a text field with clear and
 * back buttons, a progress bar, a message line and a results list. Typing is debounced through a
 * shared Timer. After 600 ms without changes, non-empty text goes to the SearchEventListener while
 * the progress bar shows. The host then fills the RecyclerView and calls hideProgressBar or
 * showError.
 */
package com.velbevex.mapsearchview.view

import android.app.Activity
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.velbevex.mapsearchview.R

import kotlinx.android.synthetic.main.search_area.view.*

import java.util.Timer
import java.util.TimerTask

class SearchView : ConstraintLayout {

    interface SearchEventListener {
        fun doSearch(text: String)
        fun onEditTextFocused()
        fun onTextFieldCleaned()
    }

    /**
     * Stays null until set, and each call through it uses ?., so events are dropped while no
     * listener is attached.
     */
    internal var searchEventListener: SearchEventListener? = null

    /**
     * Property initializers run before constructor bodies, so textWatcher already exists when it
     * is registered here.
     */
    private fun init() {
        View.inflate(context, R.layout.search_area, this)

        imageViewSearchAddress.setOnClickListener { onSearchIconClicked() }
        editTextSearch.addTextChangedListener(textWatcher)
        imageViewClean.setOnClickListener { clearIconClicked() }
        imageViewBack.setOnClickListener { closeIconClicked() }
    }

    fun setSearchEventListener(searchEventListener: SearchEventListener) {
        this.searchEventListener = searchEventListener
    }

    /**
     * Opening the area also empties the field, and the listener is told only after focus is
     * requested.
     */
    fun onSearchIconClicked() {
        showSearchArea()
        editTextSearch.requestFocus()
        searchEventListener?.onEditTextFocused()
    }

    fun closeIconClicked() {
        showSearchButton()
    }

    fun clearIconClicked() {
        resetSearchArea()
    }

    fun showProgressBar() {
        progressBarSearch.visibility = View.VISIBLE
        // Hides any old message so it does not sit next to the new spinner.
        textViewNoResult.visibility = View.GONE
    }

    fun hideProgressBar() {
        progressBarSearch.visibility = View.GONE
    }

    fun showSearchArea() {
        imageViewSearchAddress.visibility = View.GONE
        searchContainer.visibility = View.VISIBLE

        // Emptying the text fires the text watcher: the clear button hides, and 600 ms later the
        // progress bar is hidden because the field is empty.
        resetSearchArea()
    }

    fun showSearchButton() {
        imageViewSearchAddress.visibility = View.VISIBLE
        searchContainer.visibility = View.GONE
    }

    val recyclerView: RecyclerView get() {
        return recyclerViewSearchResult!!
    }

    fun isSearchContainerVisible(): Boolean {
        return searchContainer.visibility == View.VISIBLE
    }

    fun focusToTextField(): Boolean {
        return editTextSearch.requestFocus()
    }

    fun resetSearchArea() {
        progressBarSearch.visibility = View.GONE
        textViewNoResult.visibility = View.GONE
        editTextSearch.setText("")
    }

    fun showError(message: String) {
        textViewNoResult.visibility = View.VISIBLE
        textViewNoResult.text = message
    }

    fun showClearButton() {
        imageViewClean.visibility = View.VISIBLE
    }

    fun hideClearButton() {
        imageViewClean.visibility = View.GONE
    }

    private val textWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {}

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        // Example: typing "a" at 0 ms and "b" at 300 ms cancels the first timer at 300 ms, so only
        // the new timer fires, at 900 ms, with "ab".
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // The clear button is shown only while the field holds text.
            if (s!!.isEmpty()) {
                hideClearButton()
            } else {
                showClearButton()
            }

            // Restart the delay so the search only runs once typing pauses
            mTimer.cancel()
            // A cancelled Timer cannot schedule again, so a fresh one replaces it on every change.
            mTimer = Timer()

            val duration = 600L

            mTimer.schedule(object : TimerTask() {
                override fun run() {
                    (context as Activity).runOnUiThread {
                        cancel()
                        // The field is read again rather than using s, so the search uses the text
                        // as it stands when the delay ends.
                        if (editTextSearch.text.isNotEmpty()) {
                            showProgressBar()

                            searchEventListener?.doSearch(editTextSearch.text.toString())
                        } else {
                            hideProgressBar()
                        }
                    }
                }
            },
                    duration)
        }
    }

    /**
     * Replaced on every text change, and the old instance's pending task is dropped by cancel.
     */
    internal var mTimer = Timer()

    /**
     * Built from code, no attributes are read, so the layout's own icons and hint stay.
     */
    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
        setAttributes(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
        setAttributes(context, attrs)
    }

    private fun setAttributes(context: Context, attrs: AttributeSet) {
        // Default style attribute and default style resource are both 0, so only values set in XML
        // or in the theme apply.
        val typedArray = context.theme.obtainStyledAttributes(attrs, R.styleable.SearchView, 0, 0)
        try {
            // The drawable and string attributes are read as resource ids, the others as integers.
            // Unset attributes fall back to the library's own resources.
            val searchIconImageSrc = typedArray.getResourceId(R.styleable.SearchView_searchIconSrc, R.drawable.map_btn_search)
            val searchIconBackgroundSrc = typedArray.getResourceId(R.styleable.SearchView_searchIconBackground, R.drawable.map_search_address_icon_bg)
            val searchBackgroundId = typedArray.getResourceId(R.styleable.SearchView_searchFieldBackground, R.drawable.grey_bordered_background)
            val searchHint = context.getString(typedArray.getResourceId(R.styleable.SearchView_searchHint, R.string.commonSearch))
            val resultItemTextColor = typedArray.getInteger(R.styleable.SearchView_resultItemTextColor, 0)
            val resultItemTextSize = typedArray.getInteger(R.styleable.SearchView_resultItemTextSize, 0)
            val resultItemIconSrc = typedArray.getResourceId(R.styleable.SearchView_resultItemIconSrc, R.drawable.pin_icon_line)

            imageViewSearchAddress.setImageResource(searchIconImageSrc)
            imageViewSearchAddress.setBackgroundResource(searchIconBackgroundSrc)
            searchAreaBg.setBackgroundResource(searchBackgroundId)
            editTextSearch.hint = searchHint
        } finally {
            // A TypedArray must be recycled once read, and finally does this even when a lookup
            // throws.
            typedArray.recycle()
        }
    }
}
