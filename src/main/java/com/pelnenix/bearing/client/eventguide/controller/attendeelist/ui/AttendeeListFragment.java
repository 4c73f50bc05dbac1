/*
 * Shows one event's attendees in a RecyclerView that pages through a PagedList, with a search box
 * in the options menu and controls for the logged-in user to show or hide themselves. Both view
 * models are created in onCreate, before onViewCreated subscribes to them. The list view model's
 * loadingResult swaps the adapter's PagedList and decides whether an empty message appears. Its
 * hiddenOnAttendeeList sets the prompt's visibility and the `hidden` flag, and
 * onPrepareOptionsMenu reads that flag when the menu is rebuilt. Requests to change visibility go
 * through HiddenAttendeePromptViewModel, keyed by the event oid read in onCreate.
 */
package com.pelnenix.bearing.client.eventguide.controller.attendeelist.ui;

import android.arch.lifecycle.ViewModelProvider;
import android.arch.paging.PagedList;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.attendees.presentation.AttendeeVisibilityRequest;
import com.pelnenix.bearing.client.eventguide.controller.attendeelist.model.AttendeeListItem;
import com.pelnenix.bearing.client.eventguide.controller.attendeelist.model.AttendeeListLoadingResult;
import com.pelnenix.bearing.client.eventguide.controller.attendeelist.model.HiddenAttendeeListItem;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.widget.GuideActivity;

/**
 * The event's attendee directory (nx://attendees): the attendees page by page, closed by a row telling that some
 * attendees are hidden; a search; and, for the logged in user, a prompt to show themselves when they are hidden
 * and a menu action to hide themselves.
 */
public class AttendeeListFragment extends Fragment {

    /**
     * View types returned by getItemViewType; onCreateViewHolder maps each one back to its holder
     * class. TYPE_PLACEHOLDER stands for the null entries of pages that have not loaded yet.
     */
    private static final int TYPE_ATTENDEE = 0;
    private static final int TYPE_HIDDEN_NOTICE = 1;
    private static final int TYPE_PLACEHOLDER = 2;

    /**
     * Read once in onCreate, so selecting another event later does not change what this fragment
     * lists or which event the visibility requests name.
     */
    private String eventOid;
    private AttendeeListViewModel viewModel;
    private HiddenAttendeePromptViewModel promptViewModel;
    /**
     * Created with the fragment rather than the view, so it survives view recreation;
     * onViewCreated attaches it to each new RecyclerView.
     */
    private final AttendeeListAdapter adapter = new AttendeeListAdapter();
    /**
     * Last value from hiddenOnAttendeeList. It stays false until the first emission, and a null
     * emission also counts as false.
     */
    private boolean hidden;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment never receives onCreateOptionsMenu, so no search box or
        // hide-me item appears.
        setHasOptionsMenu(true);
        eventOid = Event.getSelectedEventOid();
        // Optional initial search term; it is null when the fragment has no arguments.
        String search = getArguments() != null ? getArguments().getString("search") : null;
        // The factory's event and search apply only when this store has no AttendeeListViewModel
        // yet; on re-creation the existing instance, with its earlier arguments, is returned.
        viewModel = new ViewModelProvider(getViewModelStore(), new AttendeeListViewModelFactory(eventOid, search))
                .get(AttendeeListViewModel.class);
        // NewInstanceFactory builds this view model through its no-argument constructor.
        promptViewModel = new ViewModelProvider(getViewModelStore(), new ViewModelProvider.NewInstanceFactory())
                .get(HiddenAttendeePromptViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.attendee_list_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView list = view.findViewById(R.id.recycler_list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(adapter);

        final View prompt = view.findViewById(R.id.attendee_list_hidden_prompt);
        final View showMeButton = view.findViewById(R.id.attendee_list_show_me_button);
        final View progress = view.findViewById(R.id.attendee_list_show_me_progress);
        // Hands the event together with the button and progress views to the prompt view model on
        // each tap.
        showMeButton.setOnClickListener(button -> promptViewModel.makeMeVisible(eventOid, showMeButton, progress));

        // Bound to the view's lifecycle, so the observer is dropped when the view is destroyed
        // while the view model lives on.
        viewModel.hiddenOnAttendeeList.observe(getViewLifecycleOwner(), isHidden -> {
            hidden = isHidden != null && isHidden;
            prompt.setVisibility(hidden ? View.VISIBLE : View.GONE);
            showMeButton.setVisibility(View.VISIBLE);
            if (getActivity() != null) {
                // Forces onPrepareOptionsMenu to run again so the hide-me item follows the new
                // hidden state.
                getActivity().invalidateOptionsMenu();
            }
        });

        final TextView message = view.findViewById(R.id.attendee_list_message);
        viewModel.loadingResult.observe(getViewLifecycleOwner(), result -> {
            adapter.submitList(result.attendeeList);
            // A null list counts as empty as well as a list of size zero.
            boolean empty = result.attendeeList == null || result.attendeeList.isEmpty();
            message.setVisibility(empty ? View.VISIBLE : View.GONE);
            // Only an exact match on this state message selects the search-only text; any other
            // message, including null, gives the generic empty text. The text is set even while
            // the message is hidden.
            message.setText("cannot load the list without a search term".equals(result.loadingStateMessage)
                    ? R.string.attendee_list_search_only : R.string.attendee_list_empty);
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getActivity() != null) {
            getActivity().setTitle(R.string.attendee_list_title);
        }
        // instanceof is false for a null activity, so no separate null check is needed here.
        if (getActivity() instanceof GuideActivity) {
            ((GuideActivity) getActivity()).registerPlayerAction(PlayerAction.TriggerName.VIEW_ATTENDEE_LIST);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.attendee_list, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                viewModel.performSearch(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every keystroke also triggers a search, not only a submit.
                viewModel.performSearch(newText);
                return true;
            }
        });
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Offered only to a logged-in user who is not already hidden. Before the first hidden
        // emission it shows for any logged-in user.
        menu.findItem(R.id.action_hide_me).setVisible(AuthenticationHelper.isAuthenticated() && !hidden);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_hide_me) {
            // Asks for the user to be left off this event's list; returning true stops further
            // handling of the item.
            new AttendeeVisibilityRequest(eventOid, null).toggleShowOnAttendeeList(false, promptViewModel);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The rows of a page list: attendees (placeholders until their page is loaded), then the hidden notice. */
    private static class AttendeeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * The list currently shown; null before the first result arrives.
         */
        private PagedList<AttendeeListItem> items;

        /**
         * Turns PagedList changes into RecyclerView notifications: loaded placeholders report as
         * changed ranges, and appended pages report as inserted ranges.
         */
        private final PagedList.Callback callback = new PagedList.Callback() {
            @Override
            public void onChanged(int position, int count) {
                notifyItemRangeChanged(position, count);
            }

            @Override
            public void onInserted(int position, int count) {
                notifyItemRangeInserted(position, count);
            }
        };

        /**
         * The old list must lose the weak callback; otherwise its later loads would notify
         * positions of a list that is no longer shown. With no diff computed, the whole data set
         * is reported as changed.
         */
        void submitList(PagedList<AttendeeListItem> list) {
            if (items != null) {
                items.removeWeakCallback(callback);
            }
            items = list;
            if (items != null) {
                items.addWeakCallback(callback);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // The size includes placeholder entries for pages that are not loaded.
            return items != null ? items.size() : 0;
        }

        @Override
        public int getItemViewType(int position) {
            AttendeeListItem item = items.get(position);
            if (item == null) {
                return TYPE_PLACEHOLDER;
            }
            // Compared by identity with the shared instance, so only that object becomes the
            // hidden notice.
            return item == HiddenAttendeeListItem.instance ? TYPE_HIDDEN_NOTICE : TYPE_ATTENDEE;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_HIDDEN_NOTICE) {
                return HiddenAttendeeNoticeViewHolder.create(parent);
            }
            // Any other type, that is a placeholder, gets the placeholder holder.
            return viewType == TYPE_ATTENDEE ? AttendeeListItemViewHolder.create(parent) : PlaceHolderViewHolder.create(parent);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Tells the PagedList which position is being shown so it loads pages near it. Because
            // this runs for placeholders too, scrolling onto them starts their loading.
            items.loadAround(position);
            if (holder instanceof AttendeeListItemViewHolder) {
                AttendeeListItem item = items.get(position);
                // A header is shown at position 0, when the previous row is still a null
                // placeholder, or when the headers differ. For example, previous "A" and current
                // "B" shows "B"; two nulls count as equal under TextUtils.equals.
                AttendeeListItem previous = position > 0 ? items.get(position - 1) : null;
                boolean showHeader = previous == null
                        || !TextUtils.equals(previous.getSectionHeader(), item.getSectionHeader());
                ((AttendeeListItemViewHolder) holder).bind(item, showHeader);
            }
        }
    }
}
