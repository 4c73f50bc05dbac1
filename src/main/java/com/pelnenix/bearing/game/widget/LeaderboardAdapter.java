/*
 * Drives a leaderboard RecyclerView whose rows are a title header, one row per ranked player, and
 * then either a "your rank" header with the signed-in user's row, or a single row for an anonymous
 * or hidden user. getItemCount and getItemViewType must agree on this layout, and both branch on
 * the player list, the Me object and AuthenticationHelper.isAuthenticated(). onCreateViewHolder
 * inflates a layout per view type, and onBindViewHolder sends each holder to a binder chosen by
 * its class. Player rows map adapter position p to list index p - 1 because the header takes
 * position 0.
 */
package com.pelnenix.bearing.game.widget;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.util.FullName;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.bearing.game.model.LeaderboardPlayer;
import com.pelnenix.bearing.game.model.Me;
import com.pelnenix.view.PersonAvatarPendingImageLayout;
import com.pelnenix.view.StyledMaterialButton;

import java.text.NumberFormat;
import java.util.List;

/**
 * Renders the leaderboard list with a header, ranked players and a trailing row for the current
 * user.
 */
public class LeaderboardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type ids returned by getItemViewType and switched on in onCreateViewHolder; each must
     * map to a holder class handled in onBindViewHolder.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_PLAYER = 1;
    private static final int TYPE_HEADER_YOUR_RANK = 2;
    private static final int TYPE_CURRENT_USER = 3;
    private static final int TYPE_ANONYMOUS = 4;
    private static final int TYPE_DISABLED = 5;

    /**
     * Ranked rows, shown from adapter position 1 onward; null or empty makes the adapter show one
     * anonymous row.
     */
    private List<LeaderboardPlayer> players;
    /**
     * The viewing user, used for the trailing row and for highlighting their own entry in the
     * list; may be null.
     */
    private Me me;

    public LeaderboardAdapter(List<LeaderboardPlayer> players, Me me) {
        this.players = players;
        this.me = me;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        switch (type) {
            case TYPE_PLAYER:
                return createPlayerHolder(parent);
            case TYPE_HEADER:
            case TYPE_HEADER_YOUR_RANK:
                return createHeaderHolder(parent);
            case TYPE_ANONYMOUS: {
                VHAnonymousPlayer holder = createAnonymousPlayerHolder(parent);
                // Login button visibility is decided once, when the holder is created, so a
                // recycled holder keeps the state from that moment.
                holder.loginButton.setVisibility(AuthenticationHelper.isAuthenticated() ? View.GONE : View.VISIBLE);
                return holder;
            }
            case TYPE_CURRENT_USER:
                return createCurrentPlayerHolder(parent);
            case TYPE_DISABLED:
                return createDisabledPlayerHolder(parent);
        }
        // Reached only for a type id that getItemViewType never returns.
        throw new RuntimeException("Unable to create view holder - there is no type that matches " + type);
    }

    private VHHeader createHeaderHolder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View root = inflater.inflate(R.layout.game_leaderboard_header, parent, false);
        return new VHHeader(root);
    }

    private VHPlayer createPlayerHolder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View root = inflater.inflate(R.layout.game_leaderboard_player, parent, false);
        return new VHPlayer(root);
    }

    private VHAnonymousPlayer createAnonymousPlayerHolder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View root = inflater.inflate(R.layout.game_leaderboard_anonymous_player, parent, false);
        return new VHAnonymousPlayer(root);
    }

    private VHCurrentPlayer createCurrentPlayerHolder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View root = inflater.inflate(R.layout.game_leaderboard_current_player, parent, false);
        return new VHCurrentPlayer(root);
    }

    private VHDisabledPlayer createDisabledPlayerHolder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View root = inflater.inflate(R.layout.game_leaderboard_no_rank_player, parent, false);
        return new VHDisabledPlayer(root);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // VHCurrentPlayer is tested before VHPlayer because it is a subclass; the other order
        // would bind it by position as a list row. VHDisabledPlayer extends VHAnonymousPlayer, so
        // the cast below holds for both.
        if (holder instanceof VHHeader) {
            bindHeaderHolder(((VHHeader) holder), position);
        } else if (holder instanceof VHCurrentPlayer) {
            bindCurrentPlayerHolder(((VHCurrentPlayer) holder));
        } else if (holder instanceof VHPlayer) {
            bindPlayerHolder((VHPlayer) holder, position);
        } else if (holder instanceof VHAnonymousPlayer || holder instanceof VHDisabledPlayer) {
            bindAnonymousPlayerHolder(((VHAnonymousPlayer) holder));
        }
    }

    private void bindHeaderHolder(VHHeader holder, int position) {
        // Position 0 is the top header; the only other header is the "your rank" one at
        // players.size() + 1.
        if (position == 0) {
            holder.title.setText(ApplicationDelegate.getContext().getResources().getString(R.string.game_leaderboard_top10));
        } else {
            holder.title.setText(ApplicationDelegate.getContext().getResources().getString(R.string.game_leaderboard_your_rank));
        }
    }

    private void bindPlayerHolder(VHPlayer holder, int position) {
        // Position 1 reads list index 0, since the header occupies position 0.
        LeaderboardPlayer data = getPlayer(position);
        if (data != null) {
            bindPlayerData(holder, data);

            String oid = data.getOid();
            // An empty string for a null Me can never match here, because an empty oid is rejected
            // before equals is called.
            String meOid = me != null ? me.getOid() : "";
            if (AuthenticationHelper.isAuthenticated() && !TextUtils.isEmpty(oid) && oid.equals(meOid)) {
                // Highlights the signed-in user's own row. The else branch resets the colour so
                // that a recycled holder does not keep the highlight.
                holder.itemView.setBackgroundColor(ApplicationDelegate.getContext().getResources().getColor(R.color.cc_super_light_grey));
            } else {
                holder.itemView.setBackgroundColor(ApplicationDelegate.getContext().getResources().getColor(R.color.cc_white));
            }
        }
    }

    private void bindAnonymousPlayerHolder(VHAnonymousPlayer holder) {
        // Fills only the avatar and score; with Me null the row keeps whatever its layout or a
        // previous bind left.
        if (me != null) {
            ImageLoader.loadImage(holder.avatar, me.getAvatarUrl());
            holder.score.setText(NumberFormat.getInstance().format(me.getScore()));
        }
    }

    private void bindCurrentPlayerHolder(VHCurrentPlayer holder) {
        if (me != null) {
            // Me is passed where a LeaderboardPlayer is expected, so it shares the rank, name,
            // avatar and score fields.
            bindPlayerData(holder, me);
        }
    }

    private void bindPlayerData(VHPlayer holder, LeaderboardPlayer data) {
        // A rank of -1 shows an empty rank cell instead of a number.
        if (data.getRank() == -1) {
            holder.rank.setText("");
        } else {
            holder.rank.setText(NumberFormat.getInstance().format(data.getRank()));
        }

        String initials = null;
        if (!TextUtils.isEmpty(data.getName())) {
            try {
                // Initials come from the first two space-separated words: "Ann Lee" gives "Ann"
                // and "Lee". A one-word name throws IndexOutOfBoundsException on nameParts[1] and
                // leaves initials null.
                final String[] nameParts = data.getName().split(" ");
                final String first = nameParts[0];
                final String last = nameParts[1];
                initials = new FullName(first, last, null, 202).toString();
            } catch (IndexOutOfBoundsException ex) {
                initials = null;
            }
        }

        // Avatar priority: a URL image, then an initials badge, then the default round drawable.
        // Every branch sets both views' visibility so that recycled holders show the right one.
        if (!TextUtils.isEmpty(data.getAvatarUrl())) {
            holder.avatarLayout.getInitialsTextView().setVisibility(View.GONE);
            holder.avatarLayout.getImageView().setVisibility(View.VISIBLE);
            ImageLoader.loadImage(holder.avatarLayout.getImageView(), data.getAvatarUrl());
        } else {
            if (!TextUtils.isEmpty(initials)) {
                holder.avatarLayout.getInitialsTextView().setText(initials);
                holder.avatarLayout.getInitialsTextView().setVisibility(View.VISIBLE);
                holder.avatarLayout.getImageView().setVisibility(View.GONE);
            } else {
                holder.avatarLayout.getInitialsTextView().setVisibility(View.GONE);
                holder.avatarLayout.getImageView().setVisibility(View.VISIBLE);
                holder.avatarLayout.getImageView().setImageResource(R.drawable.default_avatar_round_big);
            }
        }

        holder.name.setText(data.getName());

        holder.score.setText(NumberFormat.getInstance().format(data.getScore()));
    }

    private LeaderboardPlayer getPlayer(int position) {
        // Converts adapter position to list index by subtracting the header slot, and returns null
        // when players is null.
        return players != null && players.size() >= (position - 1)
                ? players.get(position - 1)
                : null;
    }

    @Override
    public int getItemCount() {
        // With no players there is one anonymous row. Otherwise there are players.size() + 1 rows
        // if the user is in the top 10 or unknown, + 3 if signed in and visible, and + 2
        // otherwise. Example: 10 players and a visible signed-in user outside the top 10 gives 13
        // rows.
        return hasPlayers()
                ? ((me == null || me.isInTop10())
                        ? players.size() + 1 // +1 because of header
                        : (AuthenticationHelper.isAuthenticated() && me.isVisible()
                                ? players.size() + 3 // +3 here, is +1 for header, +1 for header rank and +1 for TYPE_CURRENT_USER.
                                : players.size() + 2 // + 2 here, is +1 for header and +1 for TYPE_ANONYMOUS or TYPE_DISABLED.
                ))
                : 1; //+1 for anonymous user if there is no leaderboard data.
    }

    @Override
    public int getItemViewType(int position) {
        // Same example with 10 players: position 0 is the header, 1 to 10 are players, 11 is the
        // "your rank" header and 12 is the current user. A signed-in user who is not visible gets
        // TYPE_DISABLED at 11.
        if (hasPlayers()) {
            if (position == 0) {
                return TYPE_HEADER;
            } else if (position < (players.size() + 1)) {
                return TYPE_PLAYER;
            } else {
                if (AuthenticationHelper.isAuthenticated()) {
                    if (!me.isVisible()) {
                        return TYPE_DISABLED;
                    } else if (position == (players.size() + 1)) {
                        return TYPE_HEADER_YOUR_RANK;
                    } else if (position == (players.size() + 2)) {
                        return TYPE_CURRENT_USER;
                    }
                }
            }
        }
        // Covers an empty list, a signed-out user after the list, and any position past the
        // expected ones.
        return TYPE_ANONYMOUS;
    }

    private boolean hasPlayers() {
        return players != null && players.size() > 0;
    }

    public static class VHHeader extends RecyclerView.ViewHolder {

        public TextView title;

        public VHHeader(View itemView) {
            super(itemView);
            // The header layout's root view is itself the TextView.
            title = (TextView) itemView;
        }
    }

    public static class VHPlayer extends RecyclerView.ViewHolder {

        public PersonAvatarPendingImageLayout avatarLayout;
        public TextView rank;
        public TextView name;
        public TextView score;

        public VHPlayer(View itemView) {
            super(itemView);
            avatarLayout = (PersonAvatarPendingImageLayout) itemView.findViewById(R.id.avatar_layout);
            rank = (TextView) itemView.findViewById(R.id.rank);
            name = (TextView) itemView.findViewById(R.id.name);
            score = (TextView) itemView.findViewById(R.id.score);
        }
    }

    /**
     * Same views as a player row; the separate class lets onBindViewHolder bind it from Me instead
     * of by position.
     */
    public static class VHCurrentPlayer extends VHPlayer {

        public VHCurrentPlayer(View itemView) {
            super(itemView);
        }
    }

    public static class VHAnonymousPlayer extends RecyclerView.ViewHolder {

        public ImageView avatar;
        public TextView score;
        public StyledMaterialButton loginButton;

        public VHAnonymousPlayer(View itemView) {
            super(itemView);
            avatar = (ImageView) itemView.findViewById(R.id.image_view);
            score = (TextView) itemView.findViewById(R.id.score);
            loginButton = (StyledMaterialButton) itemView.findViewById(R.id.game_leaderboard_login_button);
        }
    }

    /**
     * Separate class only so that the no-rank layout maps to its own view type; it binds like an
     * anonymous row.
     */
    public static class VHDisabledPlayer extends VHAnonymousPlayer {

        public VHDisabledPlayer(View itemView) {
            super(itemView);
        }
    }
}
