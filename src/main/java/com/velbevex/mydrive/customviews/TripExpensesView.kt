/*
 * Shows a list of trip expenses and a button that opens a dialog for adding one. The dialog checks
 * the type and amount, builds a TripExpense and passes it to addExpense. addExpense inflates a row
 * into containerView and keeps the expense as the row's tag. Those tags are the only record of the
 * list: getExpenses reads them back, and a row's delete icon removes its row by tag. Disabling the
 * view hides the add button and a part of each row already added.
 */
package com.velbevex.mydrive.customviews

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import com.afollestad.materialdialogs.MaterialDialog
import com.velbevex.mydrive.ArvUtils
import com.velbevex.mydrive.R
import com.velbevex.mydrive.repositories.Repository
import com.velbevex.mydrive.rest.model.TripExpense
import com.google.android.material.textfield.TextInputEditText
import com.pranavpandey.android.dynamic.toasts.DynamicToast
import kotlinx.android.synthetic.main.trip_expenses_view.view.*
import java.util.ArrayList

class TripExpensesView : LinearLayout {
    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init()
    }

    /**
     * Every constructor calls this. The synthetic views such as addExpenseButton and containerView
     * can only be used after this inflate.
     */
    fun init() {
        View.inflate(context, R.layout.trip_expenses_view, this)

        addExpenseButton.setOnClickListener {
            showAddExpenseDialog()
        }
    }

    private fun showAddExpenseDialog() {
        // autoDismiss(false) keeps the dialog open when a check fails, so the typed values stay in
        // place. Only the success branch calls dismiss.
        val dialog = MaterialDialog.Builder(context)
                .customView(R.layout.add_expense_popup_view, false)
                .title(R.string.addExpense)
                .cancelable(true)
                .positiveText(R.string.commonAdd)
                .autoDismiss(false)
                .onPositive { dialog, _ ->
                    dialog.customView?.let {
                        val typeEditText = it.findViewById<TextInputEditText>(R.id.typeEditText)
                        val amountEditText = it.findViewById<TextInputEditText>(R.id.amountEditText)
                        val currencyPickerView = it.findViewById<CurrencyPickerView>(R.id.currencyPickerView)

                        if (typeEditText.text.isNullOrEmpty()) {
                            DynamicToast.makeError(context, context.getString(R.string.expenseTypeEmptyError)).show()
                        } else if (amountEditText.text.toString().toDoubleOrNull() == null) {
                            DynamicToast.makeError(context, context.getString(R.string.expenseAmountEmptyError)).show()
                        } else {
                            val tripExpense = TripExpense()
                            // amountEditText's text is parsed as a Double; the check above let
                            // only a number through.
                            tripExpense.amount = amountEditText.text.toString().toDouble()
                            tripExpense.explanation = typeEditText.text.toString()
                            tripExpense.currency = currencyPickerView.getCurrency().code
                            addExpense(tripExpense)
                            dialog.dismiss()
                        }
                    }
                }
                .show()

        dialog.customView?.let {
            val typeEditText = it.findViewById<TextInputEditText>(R.id.typeEditText)
            // Returning true for every touch means the field itself takes no touches. On ACTION_UP
            // a popup from expense_type_menu writes the chosen item's title into the field
            // instead.
            typeEditText.setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_UP) {
                    val popup = PopupMenu(context, typeEditText)
                    val inflater = popup.menuInflater
                    inflater.inflate(R.menu.expense_type_menu, popup.menu)
                    popup.setOnMenuItemClickListener { menuItem ->
                        typeEditText.setText(menuItem.title)
                        true
                    }
                    popup.show()
                }

                true
            }
        }
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)

        // Only disabling changes the children. Passing true brings back neither the add button nor
        // the hidden row parts.
        if (!enabled) {
            addExpenseButton.visibility = View.GONE

            // The range includes childCount, one past the last index. getChildAt returns null
            // there and the let skips it. Each row is cast to ViewGroup and its child at index 4
            // is hidden.
            for (i in 0..containerView.childCount) {
                val child = containerView.getChildAt(i)
                child?.let {
                    (it as ViewGroup).getChildAt(4).visibility = View.GONE
                }
            }

            if (containerView.childCount == 0) {
                noExpenseAddedTextView.visibility = View.VISIBLE
            }
        }
    }

    fun addExpenses(expenses: ArrayList<TripExpense>) {
        for (tripExpense in expenses) {
            addExpense(tripExpense)
        }
    }

    fun addExpense(tripExpense: TripExpense) {
        val container = containerView

        val listItem = LayoutInflater.from(context).inflate(R.layout.trip_expense_list_item, container, false)
        // The tag ties the row to its expense, and both onDeleteClicked and getExpenses rely on
        // it.
        listItem.tag = tripExpense

        val typeTextView = listItem.findViewById<TextView>(R.id.typeTextView)
        typeTextView.text = tripExpense.explanation

        val costTextView = listItem.findViewById<TextView>(R.id.costTextView)
        costTextView.text = ArvUtils.formatDouble(tripExpense.amount)

        val currencyTextView = listItem.findViewById<TextView>(R.id.currencyTextView)
        currencyTextView.text = Repository.getCurrencyFromCode(tripExpense.currency).symbol

        val deleteImageView = listItem.findViewById<ImageView>(R.id.deleteImageView)
        deleteImageView.setOnClickListener {
            onDeleteClicked(tripExpense)
        }

        container.addView(listItem)
    }

    private fun onDeleteClicked(tripExpense: TripExpense) {
        val container = containerView
        // findViewWithTag returns the first view in this hierarchy whose tag equals the expense,
        // so with equal expenses the first matching row goes.
        val listItem = findViewWithTag<View>(tripExpense)
        container.removeView(listItem)
    }

    fun getExpenses(): ArrayList<TripExpense> {
        val list = ArrayList<TripExpense>()

        // A new list is built on each call, in row order, which is the order of adding less any
        // deleted rows. The null at index childCount is skipped as in setEnabled.
        for (i in 0..containerView.childCount) {
            val child = containerView.getChildAt(i)
            child?.let {
                list.add(it.tag as TripExpense)
            }
        }

        return list
    }
}
