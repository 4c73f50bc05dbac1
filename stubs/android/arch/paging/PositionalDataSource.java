/*
 * Stand-in for android.arch.paging:common 1.0.1 (not served): PositionalDataSource, a DataSource of a counted
 * list read by position: loadInitial answers the first range and the total count, loadRange any later range.
 * PagedList calls both on its fetch thread. Extended by AttendeeListDataSource, which also uses the two
 * computeInitialLoad* helpers.
 */
package android.arch.paging;

import java.util.List;

public abstract class PositionalDataSource<T> extends DataSource<Integer, T> {

    public static class LoadInitialParams {
        public final int requestedStartPosition;
        public final int requestedLoadSize;
        public final int pageSize;
        public final boolean placeholdersEnabled;

        public LoadInitialParams(int requestedStartPosition, int requestedLoadSize, int pageSize,
                boolean placeholdersEnabled) {
            this.requestedStartPosition = requestedStartPosition;
            this.requestedLoadSize = requestedLoadSize;
            this.pageSize = pageSize;
            this.placeholdersEnabled = placeholdersEnabled;
        }
    }

    public static class LoadRangeParams {
        public final int startPosition;
        public final int loadSize;

        public LoadRangeParams(int startPosition, int loadSize) {
            this.startPosition = startPosition;
            this.loadSize = loadSize;
        }
    }

    public abstract static class LoadInitialCallback<T> {
        /**
         * @param data the items from {@code position} on
         * @param position where data starts in the whole list
         * @param totalCount the size of the whole list
         * @throws IllegalArgumentException if data does not fit in the list at that position
         */
        public abstract void onResult(List<T> data, int position, int totalCount);
    }

    public abstract static class LoadRangeCallback<T> {
        public abstract void onResult(List<T> data);
    }

    public abstract void loadInitial(LoadInitialParams params, LoadInitialCallback<T> callback);

    public abstract void loadRange(LoadRangeParams params, LoadRangeCallback<T> callback);

    /** The start of the page holding the requested position, moved back (by pages) so that the load is not cut short. */
    public static int computeInitialLoadPosition(LoadInitialParams params, int totalCount) {
        int pageSize = params.pageSize;
        int position = params.requestedStartPosition / pageSize * pageSize;
        int lastUsefulStart = (Math.max(0, totalCount - params.requestedLoadSize) + pageSize - 1) / pageSize * pageSize;
        return Math.min(position, lastUsefulStart);
    }

    /** The requested size, cut at the end of the list. */
    public static int computeInitialLoadSize(LoadInitialParams params, int initialLoadPosition, int totalCount) {
        return Math.max(0, Math.min(totalCount - initialLoadPosition, params.requestedLoadSize));
    }
}
