/*
 * Hosts the inbox list, a RecyclerFragment whose adapter, empty-state view and realtime setup are
 * owned by MyMessagesViewModel. The view model is created in onAttach with a callback that lets it
 * toggle loading, check visibility, send the user to login and open the send-message screen.
 * onAttach must run before onCreateView, which reads the adapter from the view model, and the view
 * model is released in onDetach.
 */
package com.pelnenix.bearing.client.eventguide.messaging.view.fragment;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.messaging.viewmodel.MyMessagesViewModel;
import com.pelnenix.bearing.client.global.controller.RecyclerFragment;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.util.CCLogger;

public class MyMessagesRecyclerFragment extends RecyclerFragment {
  private static final String TAG = "MyMessagesRecyclerFragment";
  private IMyMessagesCallback myMessagesCallback;

  private MyMessagesViewModel viewModel;


  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // A new view model is made on every attach, while the callback is created once and kept for
    // the fragment's lifetime.
    viewModel = new MyMessagesViewModel(getMyMessagesCallback());
    viewModel.onAttach(context);
  }

  @Override
  public void onDetach() {
    viewModel.onDetach(getActivity());
    super.onDetach();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = super.onCreateView(inflater, container, savedInstanceState);
    getRecyclerView().setAdapter(viewModel.getAdapter());
    DividerItemDecoration itemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
    getRecyclerView().addItemDecoration(itemDecoration);

    return v;
  }

  @Override
  public void onStart() {
    super.onStart();
    getActivity().setTitle(getString(R.string.my_messages_title));
    // The empty-state holder exists only after onViewCreated; its elements are hidden on each
    // start.
    if(viewModel.getEmptyListViewHolder() != null) {
      viewModel.getEmptyListViewHolder().hideAllElements();
    }
    // Realtime setup runs on every start, not once per view.
    viewModel.setupPubnub();

    // Log metrics for this screen
    viewModel.logMyMessagesMetrics(getString(R.string.my_messages_title), getArguments());

    // Cancel any messaging notifications.
    NotificationManager mgr = (NotificationManager)getActivity().getSystemService( Context.NOTIFICATION_SERVICE );
    // Only the notification with this id is cleared; other notifications from the app stay.
    mgr.cancel(9999);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    viewModel.setEmptyListViewHolder(view);
    // The list starts in the loading state; clearing it is left to the view model, which can reach
    // setLoading through the callback.
    setLoading(true);
  }

  /**
   * Lazily creates the single callback instance.
   */
  private IMyMessagesCallback getMyMessagesCallback() {
    if(myMessagesCallback == null) {
      myMessagesCallback = new MyMessagesCallback();
    }
    return myMessagesCallback;
  }

  /**
   * Required override of RecyclerFragment
   */
  @Override
  protected int getContentId() {
    return R.layout.my_messages_layout;
  }

  /**
   * Required override of RecyclerFragment
   * Messages come through PubNub, so there is no list URI.
   */
  @Override
  protected Uri getListUri() {
    return null;
  }

  public interface IMyMessagesCallback {
    void setLoading(boolean isLoading);
    FragmentActivity getActivity();
    boolean isFragmentVisible();
    void login();
    void showSendMessageFragment(Bundle bundle);
  }

  private class MyMessagesCallback implements IMyMessagesCallback {

    @Override
    public void login() {
      try {
        // The inbox deep link is passed as the page to return to after login; any failure is only
        // logged.
        Uri app_uri = Uri.parse("nx://inbox");
        AuthenticationHelper.redirectActivityToLoginPage(getActivity(), app_uri.toString());
      } catch (Exception e) {
        CCLogger.error(TAG, "login", "Exception occurred while logging in", e);
      }
    }

    @Override
    public void showSendMessageFragment(Bundle bundle) {
      // Starts the send-message route through an intent, with the bundle under channel_bundle, the
      // key MyMessagesActivity reads for its send-message host.
      Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(getActivity(), "nx://sendMessage");
      intent.putExtra("channel_bundle", bundle);
      startActivity(intent);
    }

    @Override
    public boolean isFragmentVisible() {
      // True only while the fragment is added, not hidden, and its view is attached and visible.
      return MyMessagesRecyclerFragment.this.isVisible();
    }

    @Override
    public void setLoading(boolean isLoading) {
      MyMessagesRecyclerFragment.this.setLoading(isLoading);
    }

    @Override
    public FragmentActivity getActivity() {
      return MyMessagesRecyclerFragment.this.getActivity();
    }
  }

}
