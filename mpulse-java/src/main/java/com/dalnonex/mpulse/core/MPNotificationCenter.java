package com.dalnonex.mpulse.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The {@link MPNotificationCenter} class provides the ability to broadcast 
 * mPulse related events to all observing objects.
 */
public final class MPNotificationCenter {
    // =========================================================================
    // Private Member Variables
    // =========================================================================
    
    private static final String LOG_TAG = "MPNotificationCenter";
    /**
     * Created eagerly when the class loads, so defaultCenter() never returns null and always
     * returns this same object.
     */
    private static final MPNotificationCenter sharedInstance = new MPNotificationCenter();

    /**
     * Map of notifications to observers of those notifications.
     */
    private final Map<String, List<MPNotificationCenterObserver>> _observers =
            new HashMap<String, List<MPNotificationCenterObserver>>();

    // =========================================================================
    // Public Static Methods
    // =========================================================================
    
    /**
     * Returns the sharedInstance of the MPNotificationCenter
     */
    public static MPNotificationCenter defaultCenter() {
        return sharedInstance;
    }

    // =========================================================================
    // Private Constructor(s)
    // =========================================================================
    
    /**
     * Disable the default constructor for this singleton object.
     */
    private MPNotificationCenter() {
        // no implementation necessary for single instance-type class
    }

    // =========================================================================
    // Nested Type(s)
    // =========================================================================
    
    /**
     * Observers use this interface to receive MPulse notifications.
     */
    public interface MPNotificationCenterObserver {
        /**
         * Broadcasted via this method.
         * @param notification A reference to the notification.
         */
        void onNotification(MPNotification notification);
    }

    /**
     * The definition of an MPulse notification.
     */
    public static final class MPNotification {
        // ================================================================
        // Fields
        // ================================================================
        private String _name;
        /**
         * The map is kept exactly as passed, possibly null, and the same reference is handed to
         * every observer of the post.
         */
        private Map<String, String> _userInfo;

        // ================================================================
        // Constructor(s)
        // ================================================================
        /**
         * Creates a notification.
         * @param name String name of this notification.
         * @param userInfo Additional information.
         */
        public MPNotification(String name, Map<String, String> userInfo) {
            _name = name;
            _userInfo = userInfo;
        }

        // ================================================================
        // Public Methods
        // ================================================================
        /**
         * Returns the name of this notification.
         * 
         * @return The notification's name.
         */
        public String getName() {
            return _name;
        }
        
        /**
         * Returns optional user info for this notification.
         */
        public Map<String, String> getUserInfo() {
            return _userInfo;
        }
    }

    // =========================================================================
    // Public Methods
    // =========================================================================
    
    /**
     * Announces an mPulse event. All observers of the notification will be notified
     * synchronously in the same thread as the caller.
     * 
     * @param name String name of this notification.
     * @param notificationSender Object sending the notification.
     * @param userInfo Additional information.
     */
    public void postNotificationName(String name, Object notificationSender, Map<String, String> userInfo) {
        // lock access to the observers list while making a copy that can be used
        // to send the notification without worrying about other threads removing or
        // adding other observers.
        synchronized (_observers) {
            // Observers are matched by the exact notification name. Posting a name nobody observes
            // does nothing.
            List<MPNotificationCenterObserver> observers = _observers.get(name);
            if (observers != null) {
                // The lock is still held during delivery, and synchronized is reentrant. An
                // observer that calls addObserver for the same name would therefore change the
                // list being iterated. Iterating a copy avoids a ConcurrentModificationException,
                // and such a newly added observer is not called for this post.
                List<MPNotificationCenterObserver> observersCopy =
                        new ArrayList<MPNotificationCenterObserver>(observers);
                // One notification object is shared by all observers of this post.
                MPNotification notification = new MPNotification(name, userInfo);
                for (MPNotificationCenterObserver observer : observersCopy) {
                    MPLog.debug(LOG_TAG, "Sending notification \"" + name + "\" to observer " + observer);
                    // Observers run on the posting thread while the lock is held. A slow observer
                    // therefore blocks other threads' posts and registrations. An exception thrown
                    // here reaches the caller and skips the remaining observers.
                    observer.onNotification(notification);
                }
            }
        }
    }

    /**
     * Adds an observer of an mPulse event. When the notification is announced by calling
     * postNotificationName(), the observer will receive onNotification() messages.
     * If the specified observer is already observing for that event then this will
     * do nothing.
     * 
     * @param observer Object to receive onNotification method calls.
     * @param eventName String name of the notification to observe for.
     */
    public void addObserver(MPNotificationCenterObserver observer, String eventName) {
        synchronized (_observers) {
            List<MPNotificationCenterObserver> observers = _observers.get(eventName);
            // A name's list is created on first registration and stays in the map until
            // clearObservers() runs.
            if (observers == null) {
                observers = new ArrayList<MPNotificationCenterObserver>();
                _observers.put(eventName, observers);
            }
            // The duplicate check uses equals(), so an observer registered twice for one name is
            // called once per post. The same observer may still observe several names.
            if (!observers.contains(observer)) {
                MPLog.debug(LOG_TAG, "Adding observer " + observer + " for notification \"" + eventName + "\"");
                observers.add(observer);
            }
        }
    }

    /**
     * Removes all registered observers.
     */
    public void clearObservers() {
        synchronized (_observers) {
            // Until observers are added again, every post is a no-op.
            _observers.clear();
        }
    }}
