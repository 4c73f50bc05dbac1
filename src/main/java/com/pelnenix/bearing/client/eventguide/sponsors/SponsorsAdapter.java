/*
 * Builds a sponsor list that puts a header row before each new sponsorship level, with one item
 * row per cursor row. The constructor scans the cursor once to record where the headers sit and
 * how many there are. Binding then either sets a header title or maps the list position back to a
 * cursor row for the inner cursor adapter. The inner adapter builds item views from the cursor and
 * fills them through Sponsor, which reads the cursor's current row. Tapping an item opens the
 * organization detail screen for that sponsor's oid.
 */
package com.pelnenix.bearing.client.eventguide.sponsors;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.sponsors.model.Sponsor;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.util.ImageLoader;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class SponsorsAdapter extends RecyclerView.Adapter<SponsorsAdapter.ViewHolder> {
  // Item types.
  private static final int HEADER_TYPE = 30;
  /**
   * These only need to be two distinct values for getItemViewType and onCreateViewHolder.
   */
  private static final int ITEM_TYPE = 31;

  /**
   * Keys are adapter positions of header rows and values are level names, possibly null; insertion
   * order follows the cursor.
   */
  private Map<Integer, String> headerPositions = new LinkedHashMap<>();

  /**
   * The number of distinct levels, so getItemCount is the cursor row count plus this.
   */
  private int headerCount;

  private SponsorsCursorAdapter cursorAdapter;

  public SponsorsAdapter(final Context context, final Cursor cursor) {
    // This must run before the cursor adapter is built, since it moves the cursor and then leaves
    // it on the first row.
    initHeaderCount(cursor);
    cursorAdapter = new SponsorsCursorAdapter(context, cursor);
  }

  @Override
  public int getItemViewType(final int position) {
    // The test is containsKey rather than a non-null value, so a header recorded for a null level
    // still counts as a header.
    if (headerPositions.containsKey(position)) {
      return HEADER_TYPE;
    } else {
      return ITEM_TYPE;
    }
  }

  @Override
  public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
    switch (viewType) {
      case HEADER_TYPE:
        return new HeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_header_nue, parent, false));
      case ITEM_TYPE:
        return new ItemViewHolder(cursorAdapter.newView(parent.getContext(), cursorAdapter.getCursor(), parent));
    }

    return null;
  }

  @Override
  public void onBindViewHolder(final ViewHolder holder, final int position) {
    if (holder instanceof HeaderViewHolder) {
      String headerText = headerPositions.get(position);

      // A null level name also got its own header, so it falls back to the default header text.
      if (headerText == null) {
        headerText = holder.view.getContext().getString(R.string.sponsors_default_header);
      }

      ((HeaderViewHolder) holder).title.setText(headerText);
    } else if (holder instanceof ItemViewHolder) {
      // Example for levels A, A, B: headers sit at 0 and 3, so position 4 has two earlier headers
      // and maps to cursor row 2.
      int cursorPosition = position - getPreviousHeadersCount(position);

      // The cursor is shared, so it must be moved before bindView, because Sponsor reads whichever
      // row is current.
      cursorAdapter.getCursor().moveToPosition(cursorPosition);
      cursorAdapter.bindView((ItemViewHolder) holder, cursorAdapter.getCursor());
    }
  }

  @Override
  public long getItemId(final int position) {
    return position;
  }

  @Override
  public int getItemCount() {
    return cursorAdapter.getCount() + headerCount;
  }

  /**
   * Only the first occurrence of a level gets a header, so rows with the same level must be
   * adjacent to share one. Example for levels A, A, B: A is added at row 0, giving 0 + 1 - 1 = 0,
   * and B at row 2, giving 2 + 2 - 1 = 3. A null cursor leaves no headers and a count of zero.
   */
  private void initHeaderCount(final Cursor cursor) {
    if (cursor != null) {
      // Rewinding to before the first row makes the loop start at row 0 whatever the cursor's
      // current position.
      cursor.moveToPosition(-1);

      Set<String> levels = new HashSet<>();

      while (cursor.moveToNext()) {
        String level = cursor.getString(cursor.getColumnIndex("sponsorship_level"));

        if (levels.add(level)) {
          headerPositions.put(cursor.getPosition() + levels.size() - 1, level);
        }
      }

      headerCount = levels.size();

      cursor.moveToFirst();
    }
  }

  /**
   * Counts headers at strictly smaller positions; callers pass only item positions, which are
   * never header keys.
   */
  private int getPreviousHeadersCount(final int currentPosition) {
    int headerCount = 0;

    for (Integer headerPosition : headerPositions.keySet()) {
      if (headerPosition < currentPosition) {
        headerCount++;
      }
    }

    return headerCount;
  }

  /**
   * The target is the organizations detail URL for this oid; with a null context nothing is
   * started.
   */
  void onClick(String oid, Context context) {
    String destinationUrl = NavigatorUrl.detailUrlWithTableNameAndOid("organizations", oid);
    IntentBuilder intentBuilder = new IntentBuilder();

    if (context != null) {
      context.startActivity(intentBuilder.buildBaseActivityIntentFromNxUrl(context, destinationUrl));
    }
  }

  private class SponsorsCursorAdapter extends CursorAdapter {
    public SponsorsCursorAdapter(final Context context, final Cursor cursor) {
      // The false flag turns off the adapter's automatic requery.
      super(context, cursor, false);
    }

    @Override
    public Object getItem(final int position) {
      if (getCursor() == null) {
        return null;
      }

      getCursor().moveToPosition(position);

      return new Sponsor(getCursor());
    }

    @Override
    public int getCount() {
      return getCursor() != null ? getCursor().getCount() : 0;
    }

    @Override
    public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
      return LayoutInflater.from(context).inflate(R.layout.view_sponsor_item, parent, false);
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
      // The tag caches the holder so the views are looked up once per view.
      if (view.getTag() == null) {
        view.setTag(new ItemViewHolder(view));
      }

      bindView((ItemViewHolder) view.getTag(), cursor);
    }

    public void bindView(ItemViewHolder viewHolder, final Cursor cursor) {
      // Sponsor reads the cursor's current row, so the cursor must already be on the row to show.
      final Sponsor sponsor = new Sponsor(cursor);

      // The oid is read now because the cursor row will have changed by the time the click runs.
      final String oid = sponsor.getOid();

      viewHolder.view.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
          SponsorsAdapter.this.onClick(oid, v.getContext());
        }
      });

      bindMainImage(sponsor, viewHolder);
      bindOrganizationName(sponsor, viewHolder);
      bindLocationName(sponsor, viewHolder);
    }

    private void bindMainImage(Sponsor sponsor, ItemViewHolder viewHolder) {
      // An empty or null URL shows the placeholder and hides the image view.
      if (TextUtils.isEmpty(sponsor.getAssetUrl())) {
        viewHolder.emptyImagePlaceholder.setVisibility(View.VISIBLE);
        viewHolder.mainImage.setVisibility(View.GONE);
      } else {
        viewHolder.emptyImagePlaceholder.setVisibility(View.GONE);
        viewHolder.mainImage.setVisibility(View.VISIBLE);
        ImageLoader.loadImage(viewHolder.mainImage, sponsor.getAssetUrl());
      }
    }

    private void bindOrganizationName(Sponsor sponsor, ItemViewHolder viewHolder) {
      viewHolder.organizationName.setText(sponsor.getOrganizationName());
    }

    private void bindLocationName(Sponsor sponsor, ItemViewHolder viewHolder) {
      // An empty location hides the field, so an empty string from the provider's fallback takes
      // up no space.
      if (TextUtils.isEmpty(sponsor.getLocationName())) {
        viewHolder.locationName.setVisibility(View.GONE);
      } else {
        viewHolder.locationName.setVisibility(View.VISIBLE);
        viewHolder.locationName.setText(sponsor.getLocationName());
      }
    }
  }

  public static class ViewHolder extends RecyclerView.ViewHolder {
    View view;

    public ViewHolder(View view) {
      super(view);

      this.view = view;
    }
  }

  public static class ItemViewHolder extends ViewHolder {
    View emptyImagePlaceholder;
    ImageView mainImage;
    TextView organizationName;
    TextView locationName;

    public ItemViewHolder(View view) {
      super(view);

      this.emptyImagePlaceholder = view.findViewById(R.id.empty_image_placeholder);
      this.mainImage = (ImageView) view.findViewById(R.id.main_image);
      this.organizationName = (TextView) view.findViewById(R.id.organization_name);
      this.locationName = (TextView) view.findViewById(R.id.location_name);
    }
  }

  public static class HeaderViewHolder extends ViewHolder {
    TextView title;

    public HeaderViewHolder(View view) {
      super(view);

      this.title = (TextView) view.findViewById(R.id.list_header_title);
    }
  }
}
