/*
 * Shows the signed-in user's appointment invitations as a RecyclerView list, one data-bound row
 * per Appointment. setInvitations replaces the whole list, dropping declined external
 * appointments, while removeInvitation takes out a single row with a removal animation. Each row
 * builds its view model from the Appointment and sets a status pill, whose text and icon come from
 * a status hint through newInstanceWithAppointmentStatusHint.
 */
package com.pelnenix.bearing.client.eventguide.invitations.view;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.detail.model.Appointment;
import com.pelnenix.bearing.client.eventguide.invitations.viewmodel.InvitationsListItemViewModel;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.databinding.InvitationsListItemBinding;
import com.pelnenix.view.PillView;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

class InvitationsAdapter extends RecyclerView.Adapter<InvitationsAdapter.ViewHolder> {

  /**
   * Starts empty so getItemCount returns 0 before any data is loaded, and onBindViewHolder indexes
   * into this list by adapter position.
   */
  private List<Appointment> invitations = new ArrayList<>();

  public InvitationsAdapter() {
  }

  @NonNull
  @Override
  public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    InvitationsListItemBinding binding = InvitationsListItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
    return new ViewHolder(binding);
  }

  @Override
  public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
    holder.bindViewHolder(invitations.get(position));
  }

  @Override
  public int getItemCount() {
    return invitations.size();
  }

  public void setInvitations(List<Appointment> newInvitations) {
    if (newInvitations != null) {
      // Keeps every appointment except those that are both DECLINED and of type "external"
      // (matched in any letter case); a declined "native" appointment still shows.
      this.invitations = CollectionsKt.filterNot(newInvitations, (appointment) ->
              (ScheduleItemInvitee.State.DECLINED == appointment.appointmentState.get()) && "external".equalsIgnoreCase(appointment.getAppointmentType()));
    } else {
      // A null list clears the rows rather than leaving the old ones visible.
      this.invitations.clear();
    }
    // The whole list may have changed, so every row is redrawn instead of only the changed
    // positions.
    this.notifyDataSetChanged();
  }

  /**
   * Removes an Invitation from the invitations list adapter if exists
   *
   * @param invitation - the Invitation to remove from the adapter
   */
  public void removeInvitation(Appointment invitation) {
    // Matches on oid in any letter case and finds only the first match; if nothing matches,
    // indexFound is -1 and the list is left unchanged.
    int indexFound = CollectionsKt.indexOfFirst(invitations, (Function1<Appointment, Boolean>) (other)
            -> other.getOid().equalsIgnoreCase(invitation.getOid()));

    if (indexFound != -1) {
      invitations.remove(indexFound);
      // Removal must come before notifying so the RecyclerView sees the shorter count at that
      // position.
      notifyItemRemoved(indexFound);
    }
  }

  public class ViewHolder extends RecyclerView.ViewHolder {

    InvitationsListItemBinding binding;

    public ViewHolder(@NonNull InvitationsListItemBinding binding) {
      super(binding.getRoot());
      this.binding = binding;
    }

    /**
     * Bind appointment values to viewmodel.
     *
     * @param invitation Appointment - the appointment to bind
     */
    public void bindViewHolder(Appointment invitation) {
      InvitationsListItemViewModel viewModel = InvitationsListItemViewModel.newInstance(invitation);

      // Set the button styles.
      binding.acceptButton.refreshThemeValues();
      binding.declineButton.refreshThemeValues();

      binding.setViewModel(viewModel);
      // Applies the new view model at once, so a recycled row shows this appointment's values
      // before it is drawn, not one frame later.
      binding.executePendingBindings();

      int hint = Appointment.getAppointmentStatusHint(1,  // host status
              invitation.isSelfRequester(), invitation.isEditable(), invitation.appointmentState.get());

      PillView.PillState pillState = newInstanceWithAppointmentStatusHint(hint);
      ((PillView) binding.appointmentItemPillView).setPillState(pillState);

    }
  }

  /**
   * Returns a PillState according to the status passed in.
   *
   * @param appointmentStatusHint int - the status hint of the appointment
   * @return PillView.PillState - the pill state for the status
   */
  protected static PillView.PillState newInstanceWithAppointmentStatusHint(int appointmentStatusHint) {
    // Unknown hints fall to the default case and return this empty state with no text or icon set.
    PillView.PillState pillState = new PillView.PillState();

    // For example, hint 5 gives the "declined" text with the declined icon, while hint 1 sets the
    // host text and no icon.
    switch (appointmentStatusHint) {
      case 4:
        pillState.textId(R.string.universal_accepted).iconId(R.drawable.icon_accepted);
        break;

      case 5:
        pillState.textId(R.string.universal_declined).iconId(R.drawable.icon_declined);
        break;

      case 1:
        pillState.textId(R.string.appointments_list_status_host);
        break;

      default:
        //NO-OP we do not show a pill
        break;
    }

    return pillState;
  }
}
