package com.dalnonex.mpulse.android;

import android.content.Context;

import com.dalnonex.mpulse.core.MPulseException;

import java.lang.ref.WeakReference;

/**
 * This class is a generic repository for the android context, upper layers will use it to get access to files, databases, etc.
 *
 * Note: The context is only held weakly, so getContext() can return null.
 * 
 */
public class MPContext {

    /** Singleton instance and its lock. */
    private static final Object s_lock = new Object();
    /**
     * Created once. Later initializeWithContext calls only swap the context, so references to the
     * instance held elsewhere stay valid.
     */
    private static MPContext s_instance = null;

    /** weak reference to an android context */
    private WeakReference<Context> _context;

    /**
     * Returns the shared static instance.
     * 
     * @throws MPulseException if initializeWithContext has not been called.
     * @return the shared static instance.
     */
    static public MPContext sharedInstance() {
        synchronized (s_lock) {
            if (s_instance == null) {
                // Fails fast with an unchecked exception instead of returning null, so callers
                // cannot proceed without a context.
                throw new MPulseException(MPulseException.c_strMPContextNotInitialized);
            }
            return s_instance;
        }
    }

    /*
     * Initialize our singleton using an android context
     */
    static public MPContext initializeWithContext(Context context) {
        synchronized (s_lock) {
            if (s_instance == null) {
                s_instance = new MPContext(context);
            } else {
                // A repeated initialization replaces the context but keeps the same instance.
                s_instance.setContext(context);
            }
        }

        return s_instance;
    }

    /** Private constructor */
    private MPContext(Context context) {
        setContext(context);
    }

    /** Sets a weak reference to an android context */
    public void setContext(Context argContext) {
        synchronized (s_lock) {
            // The reference is weak so that this singleton does not keep an Activity or other
            // context from being garbage collected.
            _context = new WeakReference<Context>(argContext);
        }
    }
	
	/**
	 * Returns the android context
	 */
    public Context getContext() {
        synchronized (s_lock) {
            if (_context == null) {
                return null;
            }

            // Returns null once the context has been collected. Callers must check for null.
            return _context.get();
        }
	}
}
