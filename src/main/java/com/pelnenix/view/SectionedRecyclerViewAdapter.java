package com.pelnenix.view;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

import com.pelnenix.bearing.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link RecyclerView.Adapter} that groups items into sections, each preceded by a header,
 * optionally after a number of offset positions.
 */
public abstract class SectionedRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH>
{
	/**
	 * Position lookups walk this list, while getItemCount uses getSectionCount and
	 * getItemCount(int). Subclasses must keep the two in agreement.
	 */
	private List<Section> sections = new ArrayList<>();

	// implement these methods to create a valid sectionedAdapter
	public abstract int getSectionCount();

	public abstract int getItemCount(int section);

	public abstract void onBindHeaderViewHolder(VH holder, int section);

	public abstract void onBindViewHolder(VH holder, int section, int relativePosition);

	public List<Section> getSections()
	{
		// Returns the live list, so changes to it shift positions at once.
		return sections;
	}

	public boolean sectionsContains(String title)
	{
		boolean contains = false;
		for (Section section : sections)
		{
			// title must not be null; a section's title may be.
			if (title.equals(section.getTitle()))
			{
				contains = true;
				break;
			}
		}
		return contains;
	}

	public final boolean isHeader(int position)
	{
		if (position >= 0)
			return getSectionIndexAndRelativePosition(position)[1] == -1;
		else
			return false;
	}

	private int[] getSectionIndexAndRelativePosition(int position)
	{
		// Positions inside the offset return section -1 and the position itself, so they are never
		// headers.
		int relativePosition = position - getOffSet();

		if (relativePosition < 0)
		{
			return new int[]{-1, position};
		}

		// This only excludes code that also synchronizes on this list.
		synchronized (sections)
		{
			//return values buffer
			int[] sectionIndexAndRelativePosition = new int[2];

			relativePosition = position - getOffSet();


			// Order is the offset positions, then for each non-empty section a header followed by
			// its items. Example: offset 1, sections of 2, 0 and 3 items, position 4. The offset
			// leaves 3, section 0 uses 3, the empty section is skipped, and the remaining 0 gives
			// section 2, relative -1: its header.
			for (Section s : sections)
			{
				// empty sections have no header in the list, so skip them
				if (s.getList().isEmpty())
				{
					sectionIndexAndRelativePosition[0]++;
					continue;
				}

				// check if the position is in this section
				// because the section header may consume a position we have to use "less or equals"
				if (relativePosition <= s.getList().size())
				{
					sectionIndexAndRelativePosition[1] = relativePosition - 1;
					return sectionIndexAndRelativePosition;
				}

				relativePosition = relativePosition - (s.getList().size() + 1);
				sectionIndexAndRelativePosition[0]++;
			}

			// Past the last section, the index equals the section count and the leftover position
			// is returned.
			sectionIndexAndRelativePosition[1] = relativePosition;
			return sectionIndexAndRelativePosition;
		}
	}

	@Override
	public final int getItemCount()
	{
		int count = 0;
		for (int i = 0; i < getSectionCount(); i++)
		{
			int itemCount = getItemCount(i);
			// only, if the section contains items, add a section header to the list
			if (itemCount > 0) {
				// With the sections above: 3 + 4, plus an offset of 1, gives 8.
				count = count + (itemCount + 1);
			}
		}
		count += getOffSet();
		return count;
	}

	@Override
	public int getItemViewType(int position)
	{
		if (isHeader(position))
			return getHeaderViewType(position);

		// get section position and relative position
		int[] sectionIndexAndRelativePosition = getSectionIndexAndRelativePosition(position);
		int sectionIndex = sectionIndexAndRelativePosition[0];

		// The third argument removes the offset and one position per section up to and including
		// sectionIndex.
		return getItemViewType(sectionIndex, sectionIndexAndRelativePosition[1], position - (sectionIndex + 1) - getOffSet());
	}

	/**
	 * Use the {@link #onBindViewHolder(RecyclerView.ViewHolder, int, int)} for
	 * binding {@link RecyclerView.ViewHolder}s representing an item.
	 * <p>
	 * Use the {@link #onBindHeaderViewHolder(RecyclerView.ViewHolder, int)} for
	 * binding {@link RecyclerView.ViewHolder}s representing a header of a section.
	 *
	 * @param holder   a new or recycled {@link RecyclerView.ViewHolder}
	 * @param position
	 */
	@Override
	@Deprecated
	public final void onBindViewHolder(VH holder, int position)
	{
		// Headers span every column of a staggered grid; offset rows and items span one.
		StaggeredGridLayoutManager.LayoutParams layoutParams = null;
		if (holder.itemView.getLayoutParams() instanceof GridLayoutManager.LayoutParams)
		{
			layoutParams = new StaggeredGridLayoutManager.LayoutParams(
					StaggeredGridLayoutManager.LayoutParams.MATCH_PARENT,
					StaggeredGridLayoutManager.LayoutParams.WRAP_CONTENT);
		}
		else if (holder.itemView.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams)
			layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();

		// get section position and relative position
		int[] sectionIndexAndRelativePosition = getSectionIndexAndRelativePosition(position);
		int sectionIndex = sectionIndexAndRelativePosition[0];
		int relativePosition = sectionIndexAndRelativePosition[1];

		// Offset rows bind through onBindOffsetViewHolder only when getOffSet is positive.
		if (sectionIndex == -1 && getOffSet() > 0)
		{
			if (layoutParams != null)
				layoutParams.setFullSpan(false);
			onBindOffsetViewHolder(holder);
		}
		else if (relativePosition == -1)
		{
			if (layoutParams != null)
				layoutParams.setFullSpan(true);
			onBindHeaderViewHolder(holder, sectionIndex);
		}
		else
		{
			if (layoutParams != null)
				layoutParams.setFullSpan(false);
			onBindViewHolder(holder, sectionIndex, relativePosition);
		}

		if (layoutParams != null)
			holder.itemView.setLayoutParams(layoutParams);
	}

	@Override
	public final void onBindViewHolder(VH holder, int position, List<Object> payloads)
	{
		// Final, so subclasses bind through the section methods. The payload variant goes through
		// the base adapter.
		super.onBindViewHolder(holder, position, payloads);
	}

	////*** START SECTIONED LIST SPECIFIC METHODS ***////

	/**
	 * Defines the view type of a sectioned list item.
	 * The default implementation returns -1.
	 *
	 * @return int the view type of the sectioned list item
	 */
	public int getItemViewType(int section, int position, int offsetPosition)
	{
		return -1;
	}

	/**
	 * Defines the view type of a section header.
	 * The default implementation returns the list header layout id.
	 *
	 * @param position
	 * @return int the view type of the section header
	 */
	public int getHeaderViewType(int position)
	{
		// The default header view type is a layout resource id.
		return R.layout.list_header;
	}

	public int getOffSet()
	{
		// Number of positions before the first section
		return 0;
	}

	public void onBindOffsetViewHolder(VH view)
	{
		// Does nothing by default
	}

	////*** END SECTIONED LIST SPECIFIC METHODS ***////

	/**
	 * A section for the {@link SectionedRecyclerViewAdapter}.
	 */
	public static class Section
	{
		String title;
		List<Object> list;

		/**
		 * The list is kept by reference, so later changes to it change the adapter's positions.
		 */
		public Section(String title, List list)
		{
			this.title = title;
			this.list = list;
		}

		public String getTitle()
		{
			return title;
		}

		public List<Object> getList()
		{
			return list;
		}
	}
}
