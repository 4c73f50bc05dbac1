/*
 * Adapts achievement categories, and the achievements within them with the player's progress, to
 * an expandable list. Three cursors feed it: categories come from one, and the achievement rules
 * need both the achievements cursor and the progress cursor, so they are rebuilt only once both
 * are set, in either order. Rules are grouped by category uid, and each group looks up its
 * children through getChildrenForGroup. Stats counts completed categories and achievements from
 * the same data at the moment it is built.
 */
package com.pelnenix.bearing.game.widget;

import android.content.Context;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.game.model.AchievementRule;
import com.pelnenix.bearing.game.model.Category;

import java.util.List;
import java.util.Map;

/**
 * A custom implementation of BaseExpandableList Adapter which handles managing
 * a collapsable list of achievements along with the user's current progress.
 */
public class ExpandableAchievementsAdapter extends BaseExpandableListAdapter {
    private List<Category> categories;
    /**
     * Keyed by category uid; a category with no entry shows no children.
     */
    private Map<String, List<AchievementRule>> achievementRules;
    private Context context;
    private Cursor categoriesCursor;
    private Cursor achievementsCursor;
    private Cursor playerProgressCursor;

    public ExpandableAchievementsAdapter(Context context) {
        this.context = context;
    }

    /**
     * Passing null keeps the categories loaded from an earlier cursor.
     */
    public void setCategoriesCursor(Cursor cursor) {
        categoriesCursor = cursor;
        initCategories();
    }

    public void setAchievementsCursor(Cursor cursor) {
        achievementsCursor = cursor;
        initAchievementRules();
    }

    public void setPlayerProgressCursor(Cursor cursor) {
        playerProgressCursor = cursor;
        // Rules are rebuilt from both cursors, so a progress change also rereads the achievements
        // cursor.
        initAchievementRules();
    }

    private void initCategories() {
        if (categoriesCursor == null) {
            return;
        }

        categories = Category.loadForAchievementsList(categoriesCursor);
        notifyDataSetChanged();
    }

    private void initAchievementRules() {
        // Until both cursors are present, achievementRules stays as it was, possibly null.
        if (achievementsCursor == null || playerProgressCursor == null) {
            return;
        }

        achievementRules = AchievementRule.loadForAchievementsList(achievementsCursor, playerProgressCursor);
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return categories != null ? categories.size() : 0;
    }

    @Override
    public int getChildrenCount(int categoryPos) {
        List<AchievementRule> rules = getChildrenForGroup(categoryPos);
        return rules != null ? rules.size() : 0;
    }

    @Override
    public Object getGroup(int categoryPos) {
        return categories != null ? categories.get(categoryPos) : null;
    }

    @Override
    public Object getChild(int categoryPos, int achievementPos) {
        List<AchievementRule> rules = getChildrenForGroup(categoryPos);
        return rules != null ? rules.get(achievementPos) : null;
    }

    @Override
    public long getGroupId(int categoryPos) {
        return categoryPos;
    }

    @Override
    public long getChildId(int categoryPos, int achievementPos) {
        // Cantor pairing gives each non-negative pair of positions its own id: category 1,
        // achievement 2 gives combined 3, then 0.5 * 3 * 4 + 2 = 8.
        int combinedPos = achievementPos + categoryPos;
        return (long)(.5 * combinedPos * (combinedPos + 1) + achievementPos);
    }

    @Override
    public boolean hasStableIds() {
        // Ids are derived from positions, so they do not follow an item that moves.
        return false;
    }

    @Override
    public View getGroupView(int position, boolean isExpanded, View cell, ViewGroup parent) {
        ViewCellHolder viewHolder;
        // Inflates and caches the views only for a new cell; recycled cells reuse the holder
        // stored in their tag.
        if (cell == null) {
            final LayoutInflater inflater = LayoutInflater.from(context);
            cell = inflater.inflate(R.layout.game_my_progress_list_category, parent, false);

            viewHolder = new ViewCellHolder();
            viewHolder.name = (TextView) cell.findViewById(R.id.my_progress_category_name);
            viewHolder.completedIcon = (ImageView) cell.findViewById(R.id.my_progress_category_checkmark);
            viewHolder.collapseIcon = (ImageView) cell.findViewById(R.id.my_progress_category_indicator);

            cell.setTag(viewHolder);
        } else {
            viewHolder = (ViewCellHolder) cell.getTag();
        }

        final Category category = (Category) getGroup(position);
        viewHolder.name.setText(category.getName());

        // Completed categories are drawn grey with a visible checkmark; INVISIBLE keeps the
        // checkmark's space so names stay aligned.
        if (isCategoryCompleted(position)) {
            viewHolder.name.setTextColor(context.getResources().getColor(R.color.cc_medium_grey));
            viewHolder.completedIcon.setVisibility(View.VISIBLE);
        } else {
            viewHolder.name.setTextColor(context.getResources().getColor(R.color.cc_dark_grey));
            viewHolder.completedIcon.setVisibility(View.INVISIBLE);
        }

        Drawable drawable;
        if (isExpanded) {
            drawable = ContextCompat.getDrawable(context, R.drawable.arrow_expanded);
        } else {
            drawable = ContextCompat.getDrawable(context, R.drawable.arrow_collapsed);
        }
        // Tints the arrow grey whichever direction is shown.
        drawable.setColorFilter(context.getResources().getColor(R.color.cc_medium_grey), PorterDuff.Mode.SRC_ATOP);
        viewHolder.collapseIcon.setImageDrawable(drawable);

        return cell;
    }

    @Override
    public View getChildView(final int categoryPos, final int achievementPos, boolean isLastChild, View cell, ViewGroup parent) {
        AchievementViewCellHolder viewHolder;
        if (cell == null) {
            final LayoutInflater inflater = LayoutInflater.from(context);
            cell = inflater.inflate(R.layout.game_my_progress_list_achievement, parent, false);
            viewHolder = new AchievementViewCellHolder();

            viewHolder.completionStatus = (TextView) cell.findViewById(R.id.my_progress_achievement_completion_status);
            viewHolder.name = (TextView) cell.findViewById(R.id.my_progress_achievement_name);
            viewHolder.points = (TextView) cell.findViewById(R.id.my_progress_achievement_points);
            viewHolder.star = (ImageView) cell.findViewById(R.id.my_progress_achievement_star);
            viewHolder.completedIcon = (ImageView) cell.findViewById(R.id.my_progress_achievement_checkmark);

            cell.setTag(viewHolder);
        } else {
            viewHolder = (AchievementViewCellHolder) cell.getTag();
        }

        // The rule comes from the group's category uid, so children follow the current category
        // order.
        final AchievementRule rule = (AchievementRule) getChild(categoryPos, achievementPos);
        viewHolder.completionStatus.setText(rule.getDisplayableProgress());
        viewHolder.name.setText(rule.getName());

        // Unfinished achievements show their points and star; finished ones hide both and show the
        // checkmark instead.
        if (!rule.isCompleted()) {
            viewHolder.name.setTextColor(context.getResources().getColor(R.color.cc_dark_grey));
            viewHolder.points.setVisibility(View.VISIBLE);
            viewHolder.points.setText(rule.getDisplayablePoints());
            viewHolder.star.setVisibility(View.VISIBLE);
            viewHolder.completedIcon.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.name.setTextColor(context.getResources().getColor(R.color.cc_medium_grey));
            viewHolder.points.setVisibility(View.INVISIBLE);
            viewHolder.star.setVisibility(View.INVISIBLE);
            viewHolder.completedIcon.setVisibility(View.VISIBLE);
        }

        return cell;
    }

    @Override
    public boolean isChildSelectable(int categoryPos, int achievementPos) {
        return false;
    }

    public Stats getStats() {
        return new Stats();
    }

    /**
     * Returns null when rules are not loaded yet or the category has no entry in the map.
     */
    private List<AchievementRule> getChildrenForGroup(int categoryPos) {
        if (achievementRules == null) {
            return null;
        }
        List<AchievementRule> rules = null;
        Object group = getGroup(categoryPos);
        if (group instanceof Category) {
            Category category = (Category) group;
            rules = achievementRules.get(category.getUid());
        }
        return rules;
    }

    /**
     * A category with no rule list counts as not completed, while an empty list counts as
     * completed because the loop never finds an unfinished rule.
     */
    private boolean isCategoryCompleted(int categoryPos) {
        List<AchievementRule> rules = getChildrenForGroup(categoryPos);
        if (rules == null) {
            return false;
        }

        boolean isCategoryCompleted = true;
        for (AchievementRule rule : rules) {
            if (!rule.isCompleted()) {
                isCategoryCompleted = false;
                break;
            }
        }

        return isCategoryCompleted;
    }

    private static class ViewCellHolder {
        TextView name;
        ImageView completedIcon;
        ImageView collapseIcon;
    }

    private static class AchievementViewCellHolder {
        TextView completionStatus;
        TextView name;
        TextView points;
        ImageView star;
        ImageView completedIcon;
    }

    /**
     * Inner class, so it reads the adapter's current categories and rules once, at construction;
     * later cursor changes need a new instance.
     */
    public class Stats {
        private String achievementsStats;
        private String categoriesStats;

        public Stats() {
            buildStats();
        }

        private void buildStats() {
            // Without rules both strings stay null and the getters return "-".
            if (achievementRules == null) {
                return;
            }

            int categoryCount = 0;
            int categoryCompletedCount = 0;
            int achievementCount = 0;
            int achievementCompletedCount = 0;

            // With rules loaded but no categories this is zero, giving "0/0" for both.
            categoryCount = getGroupCount();

            for (int categoryPos = 0; categoryPos < categoryCount; categoryPos++) {
                // A category adds one only when all of its rules are completed, as
                // isCategoryCompleted decides.
                categoryCompletedCount += isCategoryCompleted(categoryPos) ? 1 : 0;

                List<AchievementRule> rules = getChildrenForGroup(categoryPos);
                if (rules == null) {
                    continue;
                }

                achievementCount += rules.size();
                for (int achievementPos = 0; achievementPos < rules.size(); achievementPos++) {
                    AchievementRule rule = rules.get(achievementPos);
                    achievementCompletedCount += rule.isCompleted() ? 1 : 0;
                }
            }

            // Formatted as completed over total, for example 2 of 3 categories gives "2/3".
            categoriesStats = categoryCompletedCount + "/" + categoryCount;
            achievementsStats = achievementCompletedCount + "/" + achievementCount;
        }

        public String getAchievementsStats() {
            return TextUtils.isEmpty(achievementsStats) ? "-" : achievementsStats;
        }

        public String getCategoriesStats() {
            return TextUtils.isEmpty(categoriesStats) ? "-" : categoriesStats;
        }
    }

}
