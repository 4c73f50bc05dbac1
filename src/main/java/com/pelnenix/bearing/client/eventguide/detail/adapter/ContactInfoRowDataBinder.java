/*
 * Renders a list of contact rows in a RecyclerView section, choosing per row one of three
 * sub-layouts inside the same item view by the row's numeric type. Type 0 is a header, 1 and 3 are
 * regular rows, 2 and 4 are sub-items and 5 is a custom field. Every item view shares one lazily
 * created click listener, which reads the ContactInfoRow stored as the view's tag during binding
 * and opens a map, mail composer or dialer for types 1, 2 and 3. URL rows get their own listener
 * on the text that opens the link through IntentBuilder. Because holders are reused, each setup
 * method sets visibility and clickability explicitly.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.model.ContactInfoRow;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.navigation.access.NullIntentException;
import com.pelnenix.util.analytics.TrackedParameterContext;

import java.util.List;

/**
 * Contact header and field data binder.
 */
public class ContactInfoRowDataBinder extends
        RecyclerViewDataBinder<ContactInfoRowDataBinder.ViewHolder> {

    /**
     * Held as given; positions and the item count come straight from this list.
     */
    private List<ContactInfoRow> contactInfoList;

    public ContactInfoRowDataBinder(RecyclerViewDataBindAdapter adapter,
                                    List<ContactInfoRow> contactInfoList) {
        super(adapter);
        this.contactInfoList = contactInfoList;
    }

    @Override
    public ViewHolder newViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.view_detail_contact_info_row_main, parent, false);
        // Attached once per created view, not per bind; it relies on the tag that bindViewHolder
        // sets.
        view.setOnClickListener(getOnCLickListener());
        return new ViewHolder(view);
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position) {
        ContactInfoRow contact = contactInfoList.get(position);
        // A type outside 0 to 5 matches no case, so no layout visibility changes and a reused
        // holder keeps whatever it showed before.
        switch(contact.getType()) {
            case 0: // header only
                setupHeaderOnlyView(contact, holder, position);
                break;
            case 1: // address
            case 3: // phone
                setupRegularItemView(contact, holder, position);
                break;
            case 2: // email
            case 4: // contact url
                setupSubitemView(contact, holder);
                break;
            case 5: // custom field
                setupCustomFieldView(contact, holder, position);
                break;
        }

        // Set for every row so the shared listener can find the row behind a tapped view.
        holder.itemView.setTag(contact);
    }

    private void setupSubitemView(ContactInfoRow contactInfoRow, ViewHolder holder) {
        // Email rows show the link icon; url rows are underlined and open the link themselves
        boolean shouldAddLinkIcon = contactInfoRow.getType() == 2;

        holder.regularLayout.setVisibility(View.GONE);
        holder.subitemLayout.setVisibility(View.VISIBLE);
        holder.subheaderLayout.setVisibility(View.GONE);

        holder.subitemIcon.setVisibility(shouldAddLinkIcon ? View.VISIBLE : View.GONE);
        holder.subitemText.setText(contactInfoRow.getDetail());

        // Email: the item view takes the tap and the shared listener opens the composer; the text
        // is made non-clickable with no background so touches fall through to the item view.
        if (shouldAddLinkIcon) {
            holder.itemView.setClickable(true);
            holder.subitemText.setBackground(null);
            holder.subitemText.setClickable(false);
        } else {
            // URL: the item view is made non-clickable and the text itself handles the tap.
            holder.itemView.setClickable(false);
            holder.subitemText.setBackgroundResource(R.drawable.list_selector_schedule);

            // Underlines the whole detail string just set on the text view.
            SpannableString content = new SpannableString(holder.subitemText.getText().toString());
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            holder.subitemText.setText(content);
            holder.subitemText.setClickable(true);
            holder.subitemText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The URL is read back from the tapped text, which holds the row's detail.
                    String url = ((TextView)v).getText().toString();
                    IntentBuilder builder = new IntentBuilder();
                    // If no intent can be built, NullIntentException is ignored, nothing is
                    // launched, and the analytics call below still runs.
                    try {
                        Context context = v.getContext();
                        context.startActivity(builder.buildIntentFromUrl(context, url));
                    } catch (NullIntentException e) {}

                    AnalyticsEngine.logExternalWebPageMetrics(TrackedParameterContext.ACTION_CONTEXT_DETAIL, url);
                }
            });
        }
    }

    private void setupRegularItemView(ContactInfoRow contactInfoRow, ViewHolder holder, int position) {
        holder.regularLayout.setVisibility(View.VISIBLE);
        holder.subitemLayout.setVisibility(View.GONE);
        holder.subheaderLayout.setVisibility(View.GONE);

        // The first row gets no divider, so the list does not start with a line.
        holder.divider.setVisibility(position == 0 ? View.GONE : View.VISIBLE);

        holder.itemView.setClickable(true);
        holder.name.setText(contactInfoRow.getTitle());
        // Address rows show no icon; phone rows show the phone icon.
        if (contactInfoRow.getType() == 1) {
            holder.icon.setVisibility(View.GONE);
        } else {
            holder.icon.setVisibility(View.VISIBLE);
            holder.icon.setImageResource(R.drawable.phone);
        }

        holder.detail.setText(contactInfoRow.getDetail());
    }

    private void setupHeaderOnlyView(ContactInfoRow contactInfoRow, ViewHolder holder, int position) {
        holder.regularLayout.setVisibility(View.GONE);
        holder.subitemLayout.setVisibility(View.GONE);
        holder.subheaderLayout.setVisibility(View.VISIBLE);

        holder.itemView.setClickable(false);

        String subheaderText = contactInfoRow.getTitle();
        holder.subheader.setText(subheaderText);

        // An empty title hides the subheader text entirely.
        if (TextUtils.isEmpty(subheaderText)) {
            holder.subheader.setVisibility(View.GONE);
        } else {
            holder.subheader.setVisibility(View.VISIBLE);
            holder.subheader.setText(subheaderText);
        }

        // A divider appears only for a non-empty header below the first row; a header titled
        // "Office" at position 3 shows one, the same header at position 0 does not.
        holder.subheaderDivider.setVisibility(position == 0 || TextUtils.isEmpty(subheaderText) ?
                View.GONE : View.VISIBLE);
    }

    private void setupCustomFieldView(ContactInfoRow contactInfoRow, ViewHolder holder, int position) {
        holder.regularLayout.setVisibility(View.VISIBLE);
        holder.subitemLayout.setVisibility(View.GONE);
        holder.subheaderLayout.setVisibility(View.GONE);

        holder.divider.setVisibility(position == 0 ? View.GONE : View.VISIBLE);

        // Not clickable; type 5 also has no branch in the shared listener.
        holder.itemView.setClickable(false);
        holder.name.setText(contactInfoRow.getTitle());
        holder.icon.setVisibility(View.GONE);

        holder.detail.setText(contactInfoRow.getDetail());
    }

    /**
     * Created on the first newViewHolder call and shared by every item view of this binder.
     */
    private View.OnClickListener clickListener;
    private View.OnClickListener getOnCLickListener() {
        if (clickListener == null) {
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only views tagged with a ContactInfoRow react; types 0, 4 and 5 reach no
                    // case and do nothing.
                    if (v.getTag() instanceof ContactInfoRow) {
                        ContactInfoRow contactInfoRow = (ContactInfoRow) v.getTag();
                        switch (contactInfoRow.getType()) {
                            case 1: // address
                                openMap(v.getContext(), contactInfoRow.getDetail());
                                break;
                            case 2: // email
                                openEmail(v.getContext(), contactInfoRow.getDetail());
                                break;
                            case 3: // phone
                                openDialer(v.getContext(), contactInfoRow.getDetail());
                                break;
                        }
                    }
                }
            };
        }

        return clickListener;
    }

    private void openMap(Context context, String address) {
        // The address goes in as the q query parameter of a geo URI at 0,0, encoded by the URI
        // builder, so a map app searches for it.
        Uri gmmIntentUri = Uri.parse("geo:0,0?").buildUpon().appendQueryParameter("q", address).build();
        Intent mapIntent = new Intent(Intent.ACTION_VIEW);
        mapIntent.setData(gmmIntentUri);
        // Starts the activity only if some app can handle it, avoiding ActivityNotFoundException;
        // analytics are logged either way.
        if (mapIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(mapIntent);
        }

        AnalyticsEngine.logExternalLinkViewed(TrackedParameterContext.ACTION_CONTEXT_DETAIL, "geo:", "");
    }

    private void openDialer(Context context, String phoneNumber) {
        Intent dialer = new Intent(Intent.ACTION_DIAL);
        // The number is placed after the tel: scheme as given, so the dialer opens pre-filled.
        dialer.setData(Uri.parse("tel:" + phoneNumber));
        if (dialer.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(dialer);
        }

        AnalyticsEngine.logExternalLinkViewed(TrackedParameterContext.ACTION_CONTEXT_DETAIL, "tel:", "");
    }

    private void openEmail(Context context, String emailAddress) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        // SENDTO with a bare mailto: URI limits the choice to mail apps, and the recipient travels
        // as a one-element EXTRA_EMAIL array.
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { emailAddress });
        if (emailIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(emailIntent);
        }

        AnalyticsEngine.logExternalLinkViewed(TrackedParameterContext.ACTION_CONTEXT_DETAIL, "mailto:", "");
    }

    @Override
    public int getItemCount() {
        // One list entry per row.
        return contactInfoList.size();
    }

    /**
     * Holds the views of all three sub-layouts so each setup method can show one and hide the
     * others.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        View regularLayout;
        ImageView icon;
        TextView name;
        TextView detail;
        View divider;

        View subheaderLayout;
        TextView subheader;
        View subheaderDivider;

        View subitemLayout;
        ImageView subitemIcon;
        TextView subitemText;

        public ViewHolder(View itemView) {
            super(itemView);

            // Regular layout
            regularLayout = itemView.findViewById(R.id.view_detail_contact_info_row_regular_layout);
            icon = (ImageView) itemView.findViewById(R.id.view_detail_contact_info_icon);
            name = (TextView) itemView.findViewById(R.id.view_detail_contact_info_name);
            detail = (TextView) itemView.findViewById(R.id.view_detail_contact_info_detail);
            divider = itemView.findViewById(R.id.view_detail_contact_info_divider);

            // Subheader layout
            subheaderLayout = itemView.findViewById(R.id.view_detail_contact_info_row_subheader_layout);
            subheader = (TextView) itemView.findViewById(R.id.view_detail_contact_info_subheader);
            subheaderDivider = itemView.findViewById(R.id.view_detail_contact_info_subheader_divider);

            // Subitem layout
            subitemLayout = itemView.findViewById(R.id.view_detail_contact_info_row_subitem_layout);
            subitemIcon = (ImageView) itemView.findViewById(R.id.view_detail_contact_info_subitem_icon);
            subitemText = (TextView) itemView.findViewById(R.id.view_detail_contact_info_subitem_detail);
        }
    }
}
