/*
 * Lets the user search visible attendees by first or last name and pick them as chips, while
 * AttendeePickerViewModel holds the selection. Typing two or more characters restarts the
 * CursorLoader with that term, and shorter input searches with an empty term. The query leaves out
 * attendees already selected and the current user, and sorts case-insensitively by first name,
 * last name and suffix. The view model drives the chip row and list reloads through the
 * AttendeePickerView callbacks, attached in onCreateView and detached in onDestroyView. Its state
 * is saved and restored with the fragment.
 */
package com.pelnenix.bearing.client.eventguide.attendeepicker.view;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.databinding.DataBindingUtil;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.DividerItemDecoration;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.attendeepicker.adapter.AttendeesSearchRecyclerAdapter;
import com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel.AttendeePickerViewModel;
import com.pelnenix.bearing.client.global.controller.RecyclerFragment;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.model.contentprovider.AttendeeContentProvider;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.databinding.AttendeeChipLayoutBinding;
import com.pelnenix.bearing.databinding.AttendeePickerLayoutBinding;
import com.pelnenix.view.EmptyListViewHolder;

import java.util.ArrayList;
import java.util.List;

public class AttendeePickerFragment extends RecyclerFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, AttendeePickerView {

    private AttendeesSearchRecyclerAdapter adapter;
    /**
     * Starts empty, so the first load runs with an empty term.
     */
    private String searchTerm = "";
    private AttendeePickerViewModel viewModel;
    AttendeePickerLayoutBinding binding;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Defaults to an empty array, so the view model still gets an array when the arguments or
        // the attendee entry are missing.
        Attendee[] attendeeArray = new Attendee[0];
        if (args != null) {
            Parcelable[] parcelables = args.getParcelableArray(AttendeePickerViewModel.IMMUTABLE_ATTENDEES);
            if (parcelables != null) {
                List<Attendee> attendeeList = SyncObject.restoreObjectFromParcelableArray(
                        parcelables, Attendee.class);
                attendeeArray = attendeeList.toArray(attendeeArray);
            }
        }
        viewModel = new AttendeePickerViewModel(attendeeArray);
        // First creation restores from the arguments, which are the launch intent's extras. Later
        // creations restore from the state that saveData wrote in onSaveInstanceState.
        viewModel.restoreData(savedInstanceState == null ? args : savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // Binds the layout the superclass inflated from getContentId.
        this.binding = DataBindingUtil.bind(rootView);
        adapter = new AttendeesSearchRecyclerAdapter(null, viewModel);
        getRecyclerView().setAdapter(adapter);
        DividerItemDecoration div =
                new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        getRecyclerView().addItemDecoration(div);
        // The view is attached before restoreViews runs, so the view model has this view to call
        // back into.
        viewModel.onAttachView(this);
        viewModel.restoreViews();
        return rootView;
    }

    @Override
    protected int getContentId() {
        return R.layout.attendee_picker_layout;
    }

    @Override
    protected Uri getListUri() {
        return AttendeeContentProvider.getUri("attendees");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle(getString(R.string.schedule_add_invitees_title));
        EmptyListViewHolder emptyView = new EmptyListViewHolder(view);
        emptyView.setDescriptionText(getResources().getString(R.string.schedule_add_invitees_empty_set));
        binding.searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // For example, "a" searches with "", while "an" searches with "an".
                if (charSequence != null && charSequence.length() >= 2) {
                    AttendeePickerFragment.this.onPerformSearch(charSequence.toString());
                } else {
                    AttendeePickerFragment.this.onPerformSearch("");
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses an existing loader after recreation instead of querying again.
        startLoader(false, getSearchTerm());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewModel.onDetachView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        viewModel.saveData(outState);
    }

    public String getSearchTerm() {
        return TextUtils.isEmpty(searchTerm) ? "" : searchTerm;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The first- and last-name clauses use the same bounded LIKE statement, so both
        // selectionArgs entries carry the same search value.
        String likeValueStatement = DatabaseQueryHelper.getBoundedLikeStatement();
        String firstNameStatement = "first_name" + " " + likeValueStatement;
        String lastNameStatement = "last_name" + " " + likeValueStatement;
        String searchNameStatement = "(a." + firstNameStatement + " OR a." + lastNameStatement + ")";
        // A visibility value of '1', 't' or 'true' all count as visible.
        String selection = "(" + "visible_on_attendee_list" + " = '1' OR " + "visible_on_attendee_list"
                + " = 't' OR " + "visible_on_attendee_list" + " = 'true') AND " + searchNameStatement;
        List<String> identList = viewModel.getAttendeesIdent();
        // The current user is excluded too. Each ident is SQL-escaped and joined with commas, so
        // idents A and B give 'A','B'.
        identList.add(User.getInstance().getIdent());
        StringBuilder commaSeparatedIdentList = new StringBuilder();
        for (int i = 0; i < identList.size(); i++) {
            if (i > 0) {
                commaSeparatedIdentList.append(",");
            }
            commaSeparatedIdentList.append(DatabaseUtils.sqlEscapeString(String.valueOf(identList.get(i))));
        }
        // The clause follows straight after the closing parenthesis of the name test.
        selection += ("AND a." + "ident" + " NOT IN ("
                + commaSeparatedIdentList.toString() + ")");
        String search = null;
        if (args != null) {
            search = args.getString("searchTerm", "");
        }
        if (!TextUtils.isEmpty(search)) {
            // Only a non-empty term is wrapped by getBoundedLikeValue.
            search = DatabaseQueryHelper.getBoundedLikeValue(search);
        }
        String[] selectionArgs = new String[]{search, search};
        // COALESCE makes null names sort as empty strings instead of grouping separately.
        String sortOrder = "COALESCE(a.first_name,'') COLLATE NOCASE ASC, COALESCE(a.last_name,'') COLLATE NOCASE ASC, COALESCE(a.suffix,'') COLLATE NOCASE ASC";
        String[] projection = AttendeeContentProvider.getProjection(Attendee.COLUMNS);
        return new CursorLoader(getContext(), getListUri(), projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (adapter != null) {
            adapter.swapCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (adapter != null) {
            // Dropping the cursor on reset keeps the adapter from reading one that the loader is
            // about to close.
            adapter.swapCursor(null);
        }
    }

    public void onPerformSearch(String query) {
        searchTerm = query;
        adapter.setSearchTerm(searchTerm);
        // The query's arguments changed, so the loader must be restarted; initLoader would keep
        // the old results.
        startLoader(true, searchTerm);
    }

    private void startLoader(boolean reset, String searchTerm) {
        Bundle args = new Bundle();
        args.putString("searchTerm", searchTerm);
        // restartLoader drops the old query, while initLoader reuses any existing loader with this
        // id.
        if (reset) {
            getLoaderManager().restartLoader(R.id.cc_add_attendees_loader, args, this);
        } else {
            getLoaderManager().initLoader(R.id.cc_add_attendees_loader, args, this);
        }
    }

    /**
     * Called by the view model when an attendee is added to the chip list
     */
    @Override
    public void addAttendeeToView(Attendee attendee, boolean isRemovable) {
        AttendeeChipLayoutBinding chipBinding = AttendeeChipLayoutBinding.inflate(LayoutInflater.from(getContext()), this.binding.attendeesField, false);
        chipBinding.setAttendee(attendee);
        chipBinding.setIsRemovable(isRemovable);
        chipBinding.setViewModel(viewModel);
        // Each new chip goes just before the last child of attendeesField, so that last child
        // stays at the end. With 3 children the chip goes at index 2, and with 0 or 1 it goes at
        // index 0.
        int insertIndex = this.binding.attendeesField.getChildCount() - 1;
        if (insertIndex <= 0) {
            insertIndex = 0;
        }
        this.binding.attendeesField.addView(chipBinding.getRoot(), insertIndex);
    }

    /**
     * Called by the view model when a chip removes itself to update the view
     */
    @Override
    public void removeAttendeeFromView(View itemToRemove) {
        this.binding.attendeesField.removeView(itemToRemove);
    }

    @Override
    public void clearSearchView() {
        this.binding.searchField.setText("");
    }

    @Override
    public void reloadList() {
        // Reruns the query with the field's current text exactly as typed.
        onPerformSearch(this.binding.searchField.getText().toString());
    }

    public ArrayList<Attendee> getSelectedAttendees() {
        if (viewModel != null) {
            return viewModel.getSelectedAttendees();
        }
        // Null when no view model exists yet, which is the case before onCreate.
        return null;
    }
}
