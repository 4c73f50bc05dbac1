package com.pelnenix.bearing.client.eventguide.mynotes.view.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.mynotes.IMyNotesAction;
import com.pelnenix.bearing.client.eventguide.mynotes.model.MyNote;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.view.util.ISwipable;
import com.loopeer.itemtouchhelperextension.Extension;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the notes list: what the note is about and its text. A tap opens the note; a swipe uncovers its
 * delete action, which asks the screen to confirm.
 */
public class MyNotesRecyclerAdapter extends RecyclerView.Adapter<MyNotesRecyclerAdapter.NoteViewHolder> {

    private final IMyNotesAction actionListener;
    private List<MyNote> notes = new ArrayList<>();

    public MyNotesRecyclerAdapter(IMyNotesAction actionListener) {
        this.actionListener = actionListener;
    }

    public void swapData(List<MyNote> notes) {
        // Copies the list, so later changes to the caller's list do not reach the rows. A null
        // list becomes an empty one, so getItemCount and isEmpty never meet null.
        this.notes = notes != null ? new ArrayList<>(notes) : new ArrayList<MyNote>();
        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own list, not a copy. Changing it without a notify call leaves the
     * rows out of step.
     */
    public List<MyNote> getNotes() {
        return notes;
    }

    public boolean isEmpty() {
        return notes.isEmpty();
    }

    /**
     * Positions outside the list are ignored, since a position handed out before a data swap may
     * no longer exist. Only that row is animated out instead of the whole list being redrawn.
     */
    public void removeNote(int position) {
        if (position >= 0 && position < notes.size()) {
            notes.remove(position);
            notifyItemRemoved(position);
        }
    }

    @Override
    public NoteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new NoteViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.my_notes_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(NoteViewHolder holder, int position) {
        MyNote note = notes.get(position);
        holder.title.setText(note.getName());
        holder.message.setText(note.getCompassItem().getMessage());
    }

    @Override
    public int getItemCount() {
        return notes.size();
    }

    public class NoteViewHolder extends RecyclerView.ViewHolder implements ISwipable, Extension, View.OnClickListener {
        final View contentView;
        final View actionDelete;
        final TextView title;
        final TextView message;

        NoteViewHolder(View itemView) {
            super(itemView);
            contentView = itemView.findViewById(R.id.content_view);
            actionDelete = itemView.findViewById(R.id.action_delete);
            title = (TextView) itemView.findViewById(R.id.my_note_title);
            message = (TextView) itemView.findViewById(R.id.my_note_message);
            contentView.setOnClickListener(this);
            actionDelete.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives NO_POSITION while the row is being removed or the data is
            // changing. A click at that moment is dropped instead of reading a wrong or missing
            // note.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            CompassItem note = notes.get(position).getCompassItem();
            if (view == actionDelete) {
                actionListener.showDeleteConfirmationDialog(note, position);
            } else {
                Context context = view.getContext();
                String url = "nx://" + context.getString(R.string.cc_data_host_notes_detail) + "?tableName="
                        + note.getEntityTableName() + "&oid=" + note.getEntityRecordOid();
                context.startActivity(new IntentBuilder().buildBaseActivityIntentFromNxUrl(context, url));
            }
        }

        @Override
        public boolean isSwipable() {
            return true;
        }

        @Override
        public View getContentView() {
            return contentView;
        }

        @Override
        public float getActionWidth() {
            // Read at swipe time because a view's width is known only after layout; before that it
            // is 0.
            return actionDelete.getWidth();
        }
    }
}
