/*
 * Holds one process-wide MPContext that keeps the Android Context through a weak reference, so it
 * does not keep that Context alive. initializeWithContext must run before sharedInstance, which
 * throws until then; later calls only swap the stored Context. One static lock guards both the
 * singleton and the reference.
 */
package com.dalnonex.mpulse.android;

import android.content.Context;

import com.dalnonex.mpulse.core.MPulseException;

import java.lang.ref.WeakReference;

public class MPContext {

    private static final Object s_lock = new Object();

    private static MPContext s_instance;

    public static MPContext sharedInstance() {
        synchronized (s_lock) {
            if (s_instance == null) {
                throw new MPulseException(MPulseException.c_strMPContextNotInitialized);
            }

            return s_instance;
        }
    }

    public static MPContext initializeWithContext(Context context) {
        synchronized (s_lock) {
            if (s_instance == null) {
                s_instance = new MPContext(context);
            } else {
                s_instance.setContext(context);
            }
            return s_instance;
        }
    }

    private WeakReference<Context> _context;

    private MPContext(Context context) {
        super();
        setContext(context);
    }

    public void setContext(Context context) {
        synchronized (s_lock) {
            _context = new WeakReference<>(context);
        }
    }

    /**
     * Returns null when no Context was set or the referenced one has been collected.
     */
    public Context getContext() {
        synchronized (s_lock) {
            if (_context == null) {
                return null;
            }
            return _context.get();
        }
    }
}
