/*
 * Shows the accounts passed in its arguments as a single-choice list in an alert dialog, and
 * reports the tapped account to a delegate before dismissing. A private adapter fills each row
 * with the account's name and reuses row views through a view holder stored in the tag. The
 * onStart and onStop overrides report the dialog's visibility to the New Relic application state
 * monitor.
 */
package com.pelnenix.bearing.client.eventguide.contacts.export;

import android.accounts.Account;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public class AccountSelectionDialog extends DialogFragment implements AdapterView.OnItemClickListener, TraceFieldInterface {

    /**
     * Set in onCreateDialog and indexed by click position, so its order must match the adapter's.
     */
    private Account[] accounts;

    public interface AccountSelectionDelegate {
        void onSelectAccount(Account account);
    }

    /**
     * Held only in this field, so a fragment recreated by the system has no delegate until
     * setDelegate is called again.
     */
    private AccountSelectionDelegate delegate;

    @Override
    public Dialog onCreateDialog(Bundle savedInstance) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.choose_account, null);
        builder.setView(view);

        builder.setTitle(getResources().getString(R.string.universal_action_chooser));
        // The arguments must hold an Account array under the key accounts; the same array backs
        // both the adapter and the click lookup.
        accounts = (Account[]) getArguments().getParcelableArray("accounts");

        ListView listView = (ListView) view.findViewById(android.R.id.list);
        listView.setAdapter(new AccountArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, accounts));
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setTextFilterEnabled(true);
        listView.setOnItemClickListener(this);

        return builder.create();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Account account = accounts[position];

        // Without a delegate the choice is dropped, but the dialog is still dismissed.
        if (delegate != null) {
            delegate.onSelectAccount(account);
        }

        // getDialog can return null, and then there is nothing to dismiss.
        if (getDialog() == null) {
            return;
        }

        getDialog().dismiss();
    }

    private static class AccountArrayAdapter extends ArrayAdapter<Account> {
        private Account[] mInfos;
        private LayoutInflater mLayoutInflater;

        public AccountArrayAdapter(Context context, int textViewResourceId, Account[] items) {
            super(context, textViewResourceId, items);
            // Kept so that getView can read each account's name by position.
            this.mInfos = items;

            mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A row is inflated only when no recycled view is offered; the holder goes in the tag
            // so later reuses skip findViewById.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.choose_account_row, null);

                holder = new ViewHolder();
                holder.text = (TextView) convertView.findViewById(R.id.account_row_text);

                convertView.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the TextView.
                holder = (ViewHolder) convertView.getTag();
            }
            holder.text.setText(mInfos[position].name);

            return convertView;
        }
    }

    private static class ViewHolder {
        TextView text;
    }

    public void setDelegate(AccountSelectionDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Pairs with onStop, so each visible period of the dialog counts as one activity start and
     * stop for the monitor.
     */
    @Override
    public void onStart() {
        super.onStart();
        ApplicationStateMonitor.getInstance().activityStarted();
    }

    @Override
    public void onStop() {
        super.onStop();
        ApplicationStateMonitor.getInstance().activityStopped();
    }
}
