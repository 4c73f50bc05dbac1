/*
 * Builds the per-category achievement lists of the My progress screen from two cursors and exposes
 * each achievement's name, points and progress as display strings. loadForAchievementsList first
 * turns every achievement row into a rule, indexed by uid and grouped by category uid. It then
 * adds the player's progress rows onto the matching rules and finally sorts each category list by
 * position.
 */
package com.pelnenix.bearing.game.model;

import android.database.Cursor;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An achievement of the My progress list, with how far the player has come in its rules.
 */
public class AchievementRule {
    private final String name;
    private final int points;
    private final int position;
    /**
     * total and completed start at 0 and are changed only by loadForAchievementsList, which adds
     * in every progress row of the achievement.
     */
    private int total;
    private int completed;

    AchievementRule(String name, int points, int position) {
        this.name = name;
        this.points = points;
        this.position = position;
    }

    /**
     * @param achievementsCursor achievements (uid, points, name, category_uid, position)
     * @param playerProgressCursor the player's progress (achievement_uid, total, completed)
     * @return the achievements of each category (by category uid), in their position order
     */
    public static Map<String, List<AchievementRule>> loadForAchievementsList(Cursor achievementsCursor, Cursor playerProgressCursor) {
        Map<String, AchievementRule> byUid = new HashMap<String, AchievementRule>();
        Map<String, List<AchievementRule>> byCategory = new HashMap<String, List<AchievementRule>>();

        // moveToFirst is false for an empty cursor, so no achievements give an empty map.
        if (achievementsCursor.moveToFirst()) {
            do {
                AchievementRule rule = new AchievementRule(
                        achievementsCursor.getString(achievementsCursor.getColumnIndex("name")),
                        achievementsCursor.getInt(achievementsCursor.getColumnIndex("points")),
                        achievementsCursor.getInt(achievementsCursor.getColumnIndex("position")));
                // A repeated uid replaces the earlier entry here, so progress goes to the last
                // rule with that uid while both rules stay in their category lists.
                byUid.put(achievementsCursor.getString(achievementsCursor.getColumnIndex("uid")), rule);

                String categoryUid = achievementsCursor.getString(achievementsCursor.getColumnIndex("category_uid"));
                List<AchievementRule> rules = byCategory.get(categoryUid);
                if (rules == null) {
                    rules = new ArrayList<AchievementRule>();
                    byCategory.put(categoryUid, rules);
                }
                rules.add(rule);
            } while (achievementsCursor.moveToNext());
        }

        if (playerProgressCursor.moveToFirst()) {
            do {
                // Progress rows whose achievement uid matches no loaded rule are skipped.
                AchievementRule rule = byUid.get(playerProgressCursor.getString(playerProgressCursor.getColumnIndex("achievement_uid")));
                if (rule != null) {
                    // Several rows for one achievement add up, e.g. totals 1 and 2 give total 3.
                    rule.total += playerProgressCursor.getInt(playerProgressCursor.getColumnIndex("total"));
                    rule.completed += playerProgressCursor.getInt(playerProgressCursor.getColumnIndex("completed"));
                }
            } while (playerProgressCursor.moveToNext());
        }

        for (List<AchievementRule> rules : byCategory.values()) {
            Collections.sort(rules, new Comparator<AchievementRule>() {
                @Override
                public int compare(AchievementRule first, AchievementRule second) {
                    // Ascending position, e.g. positions 5, 1, 3 sort to 1, 3, 5.
                    return first.position - second.position;
                }
            });
        }
        return byCategory;
    }

    public String getName() {
        return name;
    }

    public boolean isCompleted() {
        // A rule with total 0 is never completed, even when completed is 0 as well.
        return total > 0 && completed >= total;
    }

    /**
     * @return e.g. "1/2": how many of the times the rules ask for are done
     */
    public String getDisplayableProgress() {
        // Capping at total keeps the display from going past the goal: completed 3 of total 2
        // shows 2/2.
        return Math.min(completed, total) + "/" + total;
    }

    public String getDisplayablePoints() {
        return "+" + NumberFormat.getInstance().format(points);
    }
}
