/*
 * A compound view that pairs a text input (with a hint from XML) and a picker button, and
 * remembers the address object last passed to addressSelected. Callers wire the button through
 * setOnAddressPickerButtonClickListener, hand a picked address back with addressSelected, and read
 * the result with getAddress, which joins that address's coordinates with whatever text the field
 * holds at that moment.
 */
package com.velbevex.mydrive.customviews

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import com.velbevex.mapsearchview.adapter.SearchAddressAdapter
import com.velbevex.mydrive.R
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class AddressEditText : RelativeLayout {
    /**
     * Stays null until addressSelected gets a non-null address; setAddressText leaves it
     * unchanged, so the text and these coordinates can drift apart.
     */
    private var selectedAddress: SearchAddressAdapter.Address? = null

    constructor(context: Context) : super(context) {
        init(null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        init(attrs)
    }

    private fun init(attrs: AttributeSet?) {
        inflate(context, R.layout.address_edit_text, this)
        // With null attrs from the one-argument constructor, the getString below yields null and
        // the layout shows no hint.
        val styledAttributes = context.theme.obtainStyledAttributes(attrs, R.styleable.AddressEditText, 0, 0)
        val editTextLayout = findViewById<TextInputLayout>(R.id.addressTextInputLayout)
        // The hint is the first attribute of the AddressEditText styleable
        editTextLayout.hint = styledAttributes.getString(0)
        styledAttributes.recycle()
    }

    fun setOnAddressPickerButtonClickListener(listener: View.OnClickListener) {
        findViewById<ImageView>(R.id.addressPickerButton)
            .setOnClickListener(listener)
    }

    fun addressSelected(address: SearchAddressAdapter.Address?) {
        selectedAddress = address
        if (address == null)
            findViewById<TextInputEditText>(R.id.addressEditText).setText("")
        else
            findViewById<TextInputEditText>(R.id.addressEditText).setText(address.name)
    }

    fun setAddressText(address: String?) {
        findViewById<TextInputEditText>(R.id.addressEditText)
            .setText(address)
    }

    /**
     * The children are disabled too, because a RelativeLayout's enabled state does not pass down
     * to its child views.
     */
    override fun setEnabled(enabled: Boolean) {
        findViewById<ImageView>(R.id.addressPickerButton).isEnabled = enabled
        findViewById<TextInputLayout>(R.id.addressTextInputLayout).isEnabled = enabled
        super.setEnabled(enabled)
    }

    data class SelectedAddress(
        var latLng: LatLng?,
        var address: String
    )

    /**
     * latLng is null when no address was selected, and after setAddressText the returned text may
     * not match the stored coordinates.
     */
    fun getAddress(): SelectedAddress {
        var latLng: LatLng? = null
        selectedAddress?.let {
            latLng = LatLng(it.lat, it.long)
        }
        return SelectedAddress(
            latLng,
            findViewById<TextInputEditText>(R.id.addressEditText).text.toString()
        )
    }
}
