/*
 * Holds the four views of an empty-state row (icon, title, description and action button) and
 * round-trips their content and visibility through EmptyListItem, a Parcelable snapshot. The plain
 * constructor hides everything, and each setter then fills one view and makes it visible. The
 * second constructor replays a saved snapshot: it applies the non-empty values through the same
 * setters, then overwrites each view's visibility with the saved one. A view saved as hidden
 * therefore stays hidden even when it has text. getEmptyListItem builds the snapshot from the
 * current view state.
 */
package com.pelnenix.view;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.bearing.R;

public class EmptyListViewHolder extends RecyclerView.ViewHolder{

    public ImageView icon;
    public TextView title;
    public TextView description;
    public StyledMaterialButton actionButton;

    /**
     * Last icon resource passed to setIconDrawableRes, kept because the ImageView cannot report it
     * back; 0 means none.
     */
    private int drawableRes;

    public EmptyListViewHolder(View itemView) {
        super(itemView);

        // Each id must exist in the item layout with a matching view type; otherwise the cast
        // throws, or findViewById returns null and hideAllElements throws.
        icon = (ImageView) itemView.findViewById(R.id.empty_state_icon);
        title = (TextView) itemView.findViewById(R.id.empty_state_title);
        description = (TextView) itemView.findViewById(R.id.empty_state_description);
        actionButton = (StyledMaterialButton) itemView.findViewById(R.id.empty_state_action_button);

        hideAllElements();
    }

    public EmptyListViewHolder(View itemView, EmptyListItem emptyListItem) {
        super(itemView);

        icon = (ImageView) itemView.findViewById(R.id.empty_state_icon);
        title = (TextView) itemView.findViewById(R.id.empty_state_title);
        description = (TextView) itemView.findViewById(R.id.empty_state_description);
        actionButton = (StyledMaterialButton) itemView.findViewById(R.id.empty_state_action_button);

        hideAllElements();

        // A value of 0 means no icon, so setIconDrawableRes is skipped and drawableRes stays 0.
        if (emptyListItem.getIconDrawableRes() != 0) {
            setIconDrawableRes(emptyListItem.getIconDrawableRes());
        }

        String emptyListItemTitle = emptyListItem.title;
        if (!TextUtils.isEmpty(emptyListItemTitle)) setTitleText(emptyListItemTitle);

        String emptyListItemDescription = emptyListItem.description;
        if (!TextUtils.isEmpty(emptyListItemDescription)) setDescriptionText(emptyListItemDescription);

        String emptyListItemActionButtonText = emptyListItem.actionButtonText;
        if (!TextUtils.isEmpty(emptyListItemActionButtonText)) setActionButtonText(emptyListItemActionButtonText);

        // These lines run after the setters because each setter forces VISIBLE, and the saved
        // visibility must win.
        icon.setVisibility(emptyListItem.iconVisibility);
        title.setVisibility(emptyListItem.titleVisibility);
        description.setVisibility(emptyListItem.descriptionVisibility);
        actionButton.setVisibility(emptyListItem.buttonVisibility);
    }

    /**
     * Text is read back from the views, so any view never set is stored as an empty string. The
     * arguments pass the title, description, icon and button visibilities in the constructor's
     * parameter order.
     */
    public EmptyListItem getEmptyListItem() {
        return new EmptyListItem(drawableRes, title.getText().toString(),
                description.getText().toString(), actionButton.getText().toString(),
                title.getVisibility(), description.getVisibility(),
                icon.getVisibility(), actionButton.getVisibility());
    }

    public void setIconDrawableRes(int emptyStateIconRes) {
        icon.setVisibility(View.VISIBLE);
        icon.setImageResource(emptyStateIconRes);
        drawableRes = emptyStateIconRes;
    }

    public void setTitleText(String emptyStateTitle) {
        title.setText(emptyStateTitle);
        title.setVisibility(View.VISIBLE);
    }

    public void setDescriptionText(String emptyStateDescription) {
        description.setText(emptyStateDescription);
        description.setVisibility(View.VISIBLE);
    }

    public void setActionButtonText(String actionButtonText) {
        actionButton.setText(actionButtonText);
        actionButton.setVisibility(View.VISIBLE);
    }

    /**
     * Attaching a listener also shows the button, even if no text has been set.
     */
    public void setActionButtonOnClickListener(View.OnClickListener onClickListener) {
        actionButton.setOnClickListener(onClickListener);
        actionButton.setVisibility(View.VISIBLE);
    }

    public void hideAllElements() {
        icon.setVisibility(View.GONE);
        title.setVisibility(View.GONE);
        description.setVisibility(View.GONE);
        actionButton.setVisibility(View.GONE);
    }

    /**
     * The field order in writeToParcel must exactly match the reading constructor, because a
     * Parcel is read in sequence: one int, three strings, then four ints.
     */
    public static class EmptyListItem implements Parcelable {
        public int drawableRes;
        public String title;
        public String description;
        public String actionButtonText;

        public int titleVisibility;
        public int descriptionVisibility;
        public int iconVisibility;
        public int buttonVisibility;

        public EmptyListItem (int drawableRes, String title, String description,
                String actionButtonText, int titleVisibility, int descriptionVisibility,
                int iconVisibility, int buttonVisibility) {
            this.drawableRes = drawableRes;
            this.title = title;
            this.description = description;
            this.actionButtonText = actionButtonText;

            this.titleVisibility = titleVisibility;
            this.descriptionVisibility = descriptionVisibility;
            this.iconVisibility = iconVisibility;
            this.buttonVisibility = buttonVisibility;
        }

        public EmptyListItem(Parcel in) {
            drawableRes = in.readInt();
            title = in.readString();
            description = in.readString();
            actionButtonText = in.readString();

            titleVisibility = in.readInt();
            descriptionVisibility = in.readInt();
            iconVisibility = in.readInt();
            buttonVisibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(drawableRes);
            dest.writeString(title);
            dest.writeString(description);
            dest.writeString(actionButtonText);

            dest.writeInt(titleVisibility);
            dest.writeInt(descriptionVisibility);
            dest.writeInt(iconVisibility);
            dest.writeInt(buttonVisibility);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator CREATOR = new Creator<EmptyListItem>() {
            @Override
            public EmptyListItem createFromParcel(Parcel in) {
                return new EmptyListItem(in);
            }

            @Override
            public EmptyListItem[] newArray(int size) {
                return new EmptyListItem[size];
            }
        };

        public int getIconDrawableRes() {
            return drawableRes;
        }
    }
}
