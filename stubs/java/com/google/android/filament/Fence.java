// Stand-in for the Filament renderer (com.google.android.filament), which no registry serves: only the
// members this app calls, rendering nothing; it keeps what the app hands it.
package com.google.android.filament;

/** Nothing is queued in the stand-in, so a fence is signalled as soon as it exists. */
public class Fence {
    public enum Mode { FLUSH, DONT_FLUSH }

    public enum FenceStatus { ERROR, CONDITION_SATISFIED, TIMEOUT_EXPIRED }

    public FenceStatus wait(Mode mode, long timeoutNanoSeconds) {
        return FenceStatus.CONDITION_SATISFIED;
    }
}
