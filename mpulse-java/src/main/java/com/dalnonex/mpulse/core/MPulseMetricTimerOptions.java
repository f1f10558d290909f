package com.dalnonex.mpulse.core;

/**
 * Options used when sending MPulse metrics and custom timers.
 */

public class MPulseMetricTimerOptions {
    /**
     * The onActionDuplicate property specifies the behavior required when sending a metric to the action beacon that
     * currently exists in the action.
     */
    public enum OnActionDuplicate {
        /**
         * Applies only when a metric with the same name already sits on the current action beacon.
         */
        OVERWRITE,    //Overwrite the current metric with the NEW metric and include in the action beacon.
        IGNORE,     //Keep the current metric in the action beacon.  The newly sent metric will be discarded.
        SUM,        //Include the sum of the current and new metric in the action beacon.
        SEND_DIRECT_BEACON    //Do not include the metric in the action beacon.  Send metric as a direct beacon
    }
    /**
     * The duringAction property specifies the behavior required when sending a metric while an action is in progress.
     */
    public enum DuringAction {
        SEND_DIRECT_BEACON,   //Send the metric as a direct beacon
        INCLUDE_ON_ACTION_BEACON                    //Attempt to include the metric in the current action beacon.
    }

    /**
     * Public members
     */
    public OnActionDuplicate onActionDuplicate;
    /**
     * Both fields are public and start unset, so either may be null. The MPulseInternal overloads
     * without options pass a null options object.
     */
    public DuringAction duringAction;

}
