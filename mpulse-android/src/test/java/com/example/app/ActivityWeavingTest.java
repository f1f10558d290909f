/*
 * Checks that creating an app Activity under Robolectric leaves MPContext holding the application
 * context, although the activity's own code never calls MPContext.
 */
package com.example.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.dalnonex.mpulse.android.MPContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class ActivityWeavingTest {

    public static class AppActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }
    }

    @Test
    public void onCreateHandsTheApplicationContextToMPContext() {
        Context application = RuntimeEnvironment.getApplication();
        // This creates the singleton or clears its context, so sharedInstance() does not throw and
        // getContext() starts out null.
        MPContext.initializeWithContext(null);
        Robolectric.buildActivity(AppActivity.class).create();
        // The check is for identity, not equality: the application object itself must be the one
        // stored.
        assertSame(application, MPContext.sharedInstance().getContext());
    }
}
