/*
 * Runs after each onCreate(Bundle) executed by an Activity outside the library and passes that
 * activity's application context to MPContext. This sets the shared context, or replaces it,
 * whenever a screen is created, without the app calling an initializer.
 */
package com.dalnonex.mpulse.android.aspects;

import android.app.Activity;

import com.dalnonex.mpulse.android.MPContext;
import com.dalnonex.mpulse.core.MPLog;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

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

        MPLog.debug(LOG_TAG, "MPulseContext: Initializing with Activity Target: " + thisJoinPoint.getTarget());

        Activity activity = (Activity) thisJoinPoint.getTarget();
        // The application context is stored instead of the activity itself, so the weak reference
        // points at an object that lives as long as the process, not one screen.
        MPContext.initializeWithContext(activity.getApplicationContext());

    }

    // aspectOf() and hasAspect() added by ajc to allow us to use this aspect.
  
}
