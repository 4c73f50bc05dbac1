package com.pelnenix.bearing.client.eventguide.sync;

import android.content.ContentValues;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * A simple allocation-pool for ContentValues.
 */
public class ContentValuesRecycler {
  /**
   * ArrayDeque is not synchronized, so one thread should own this pool.
   */
  final Queue<ContentValues> recycledValues = new ArrayDeque<ContentValues>();

  /**
   * Clears a ContentValues instance and keeps it for later re-use.
   */
  public void recycle(ContentValues values) {
    values.clear();
    // After recycling, the caller must stop using this instance. Recycling it twice would hand it
    // out to two callers.
    recycledValues.add(values);
  }

  /**
   * Retrieves a preallocated ContentValues from the pool, or creates one if none are
   * available.
   */
  public ContentValues obtain() {
    if (recycledValues.isEmpty()) {
      return new ContentValues();
    }
    return recycledValues.poll();
  }
}
