package com.dalnonex.mpulse.android.aspects;

import android.app.Activity;

import com.dalnonex.mpulse.android.MPContext;
import com.dalnonex.mpulse.core.MPLog;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

/**
 * After any app Activity.onCreate(Bundle), stores the application context in MPContext. Activities
 * inside the library's own packages are excluded.
 */
@Aspect
public class ActivityAspects {
    private static final String LOG_TAG = "ActivityAspects";

    public ActivityAspects() {
        super();
    }

    // *** Pointcuts
    @Pointcut("execution(* android.app.Activity.onCreate(..)) && args(android.os.Bundle) && !within(com.dalnonex.mpulse..*)")
    void Activity_onCreate() {
        // Pointcut definition
    }

    @After("Activity_onCreate()")
    public void afterActivityOnCreate(JoinPoint thisJoinPoint) {

        MPLog.trace(LOG_TAG, "[Aspect] after () : Activity_onCreate(): " + thisJoinPoint.getSignature().toString());

        if (thisJoinPoint.getTarget() instanceof String) {
            return;
        }

        MPLog.debug(LOG_TAG, "MPulseContext: Initializing with Activity Target: " + (Activity) thisJoinPoint.getTarget());

        Activity activity = (Activity) thisJoinPoint.getTarget();
        // The application context is stored instead of the Activity, so the kept reference does
        // not follow this Activity's lifecycle.
        MPContext.initializeWithContext(activity.getApplicationContext());

    }

    public static ActivityAspects perSingletonInstance;

    /**
     * If the static initializer failed, this throws NoAspectBoundException with the recorded
     * failure as its cause.
     */
    public static ActivityAspects aspectOf() {
        if (perSingletonInstance == null) {
            throw new NoAspectBoundException("com_dalnonex_mpulse_android_aspects_ActivityAspects",
                    initFailureCause);
        }
        return perSingletonInstance;
    }

    public static boolean hasAspect() {
        if (perSingletonInstance == null)
            return false;
        return true;
    }

    private static void postClinit() {
        perSingletonInstance = new ActivityAspects();
    }

    private static Throwable initFailureCause = null;

    static {
        // A construction failure is recorded instead of thrown, so class loading still succeeds
        // and aspectOf reports the failure.
        try {
            postClinit();
        } catch (Throwable t) {
            initFailureCause = t;
        }
    }
  
}
