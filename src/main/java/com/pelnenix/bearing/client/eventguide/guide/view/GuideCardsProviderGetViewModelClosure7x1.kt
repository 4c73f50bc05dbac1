/*
 * Click handler that shows an account-selection dialog seeded with the accounts from
 * ContactsAPIHandler, but only when the clicked view's context is an AppCompatActivity. Choosing
 * an account opens the contact export screen with that account attached as the selectedAccount
 * extra.
 */
package com.pelnenix.bearing.client.eventguide.guide.view

import android.accounts.Account
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import com.pelnenix.bearing.client.eventguide.contacts.export.AccountSelectionDialog
import com.pelnenix.bearing.client.eventguide.contacts.export.ContactsAPIHandler
import com.pelnenix.bearing.client.navigation.access.IntentBuilder

internal object GuideCardsProviderGetViewModelClosure7x1 : (View) -> Unit {
    override fun invoke(v: View) {
        val context = v.context
        // Any other context does nothing, because the dialog is shown through the activity's
        // support fragment manager.
        if (context is AppCompatActivity) {
            val accountSelectionDialog = AccountSelectionDialog()

            val bundle = Bundle().apply {
                val accountArray = ContactsAPIHandler().accounts
                putParcelableArray("accounts", accountArray)
            }
            accountSelectionDialog.arguments = bundle
            // The delegate runs later, on selection, and its nullable account is put into the
            // intent as it is.
            accountSelectionDialog.setDelegate(object : AccountSelectionDialog.AccountSelectionDelegate {
                override fun onSelectAccount(account: Account?) {
                    val intent = IntentBuilder().buildBaseActivityIntentFromNxUrl(v.context, "nx://contactExport")
                            .putExtra("selectedAccount", account)
                    v.context.startActivity(intent)
                }
            })
            accountSelectionDialog.show((v.context as AppCompatActivity).supportFragmentManager, "centerFragment")
        }
    }
}
