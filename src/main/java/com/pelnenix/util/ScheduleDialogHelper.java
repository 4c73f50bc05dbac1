package com.pelnenix.util;

/**
 * Dialog helper held by the schedule lists (BaseScheduleListFragment creates one); the app calls no member of it.
 */
public class ScheduleDialogHelper {
}
