package com.pelnenix.util;

/**
 * Checks, before a large allocation, that the VM heap has room for it.
 */
public class MemoryChecker {

    /** Thrown when an allocation would not fit in the free heap. */
    public static class MemoryCheckError extends Exception {
        public MemoryCheckError(String message) {
            super(message);
        }
    }

    /** Checks that an ARGB_8888 bitmap of the given size can be allocated. */
    public static void canAllocateBitmap(int width, int height) throws MemoryCheckError {
        canAllocate((long) width * height * 4, "bitmap " + width + "x" + height);
    }

    /** Checks that a copy of the string (e.g. written to a parcel) can be allocated. */
    public static void canAllocateString(String value) throws MemoryCheckError {
        if (value != null) {
            canAllocate((long) value.length() * 2, "string of " + value.length() + " chars");
        }
    }

    private static void canAllocate(long bytes, String what) throws MemoryCheckError {
        Runtime runtime = Runtime.getRuntime();
        long available = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
        if (bytes > available) {
            throw new MemoryCheckError("Not enough memory for " + what + ": needs " + bytes + " bytes, " + available + " available");
        }
    }
}
