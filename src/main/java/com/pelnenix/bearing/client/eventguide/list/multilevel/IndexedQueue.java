/*
 * Keeps JSON objects keyed by list position and evicts the oldest-added position once the number
 * of queued positions reaches the capacity. add stores the item, removes the first entry in
 * insertion order when full and returns the evicted position, or -1 when nothing was evicted. For
 * example, with capacity 20 and positions 0 to 19 held, adding 20 evicts and returns 0. Adding a
 * position that is already queued keeps its original place in the eviction order.
 */
package com.pelnenix.bearing.client.eventguide.list.multilevel;

import android.util.SparseArray;

import java.util.Iterator;
import java.util.LinkedHashSet;

import org.json.JSONObject;

public class IndexedQueue {
	private int capacity;
	private final SparseArray<JSONObject> cache;
	private final LinkedHashSet<Integer> queue;
	
	public IndexedQueue(int capacity) {
		this.capacity = capacity;
		cache = new SparseArray<JSONObject>(capacity);
		queue = new LinkedHashSet<Integer>(capacity);
	}
	
	public int add(int pos, JSONObject item) {
		cache.put(pos, item);
		
		int cleaned = -1;
		if ( (capacity == size()) && (!queue.isEmpty()) ) {
			//evict item;
			Iterator<Integer> iterator = queue.iterator();
			cleaned = iterator.next();
			iterator.remove();
			cache.remove(cleaned);
		}
		queue.add(pos);
		return cleaned;
	}
	
	public JSONObject get(int pos) {
		return cache.get(pos);
	}
	
	public int size() {
		return queue.size();
	}
}
