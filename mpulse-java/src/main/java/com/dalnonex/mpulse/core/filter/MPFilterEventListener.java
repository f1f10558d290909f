package com.dalnonex.mpulse.core.filter;

/**
 * Told by MPFilterManager when a beacon matches one of its black-list or white-list filters.
 */
public interface MPFilterEventListener {
    public void onMatched(MPFilterMatchEvent event);
}
