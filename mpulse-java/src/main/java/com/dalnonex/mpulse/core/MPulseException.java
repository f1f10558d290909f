package com.dalnonex.mpulse.core;

import com.dalnonex.mpulse.core.localization.Exceptions;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The {@link MPulseException} class is used as an exception type for
 * all of the mPulse related exceptions
 */
public class MPulseException extends RuntimeException {
    // =========================================================================
    // Public Constants
    // =========================================================================

    private static final long serialVersionUID = 1L;

    /**
     * The MPulseInternal singleton has not been initialized.
     */
    public static final String c_strMPulseInternalNotInitialized = 
        "MPulseException.MPulseInternalNotInitialized";

    /**
     * The MPContext singleton has not been initialized.
     */
    public static final String c_strMPContextNotInitialized = 
        "MPulseException.MPContextNotInitialized";

    // =========================================================================
    // Private Constants
    // =========================================================================
    private static final String LOG_TAG = "MPulseException";

    // =========================================================================
    // Private Member Variables
    // =========================================================================
    
    /**
     * A String value which contains the message identifier for this exception
     */
    private String _messageId;

    // =========================================================================
    // Constructor(s)
    // =========================================================================

    /**
     * Creates a new MPulseException
     * 
     * @param i_strMessageID The resource message identifier for this exception
     * @param i_oMessageParameters A list of values used to format the message
     */
    public MPulseException(String i_strMessageID, Object... i_oMessageParameters) {
        // The message must be resolved before the super call, which has to come first. For that
        // reason getMessage is static.
        super(getMessage(i_strMessageID, i_oMessageParameters));
        // The identifier is kept apart from the localized text, so callers can match on it
        // whatever the locale.
        _messageId = i_strMessageID;
    }

    /**
     * Creates a new MPulseException
     * 
     * @param i_strMessageID The resource message identifier for this exception
     * @param i_ThrowableCause The root cause for this exception
     * @param i_oMessageParameters A list of values used to format the message
     */
    public MPulseException(String i_strMessageID, Throwable i_ThrowableCause, Object... i_oMessageParameters) {
        super(getMessage(i_strMessageID, i_oMessageParameters), i_ThrowableCause);
        _messageId = i_strMessageID;
    }

    // =========================================================================
    // Public Methods
    // =========================================================================

    /**
     * Returns the error message id for this exception.
     * 
     * @return The message identifier
     */
    public String getMessageID() {
        return _messageId;
    }

    // =========================================================================
    // Private Methods
    // =========================================================================

    /**
     * Internal helper for formatting the localized error messages
     * 
     * @param i_strMessageID The resource message identifier for this exception
     * @param i_oMessageParameters A list of values used to format the message
     */
    private static String getMessage(String i_strMessageID, Object... i_oMessageParameters) {
        // Get the bundle of resource strings for displaying messages. If
        //  there is not a specific language bundle then the default one
        //  will be used.
        ResourceBundle resourceBundle = ResourceBundle.getBundle(Exceptions.class.getName());

        // Format the message if parameters are specified; if no localized
        //  message exists, the message identifier itself is returned.
        String strMessage = null;
        // Only the key lookup and formatting are guarded here. A failure in getBundle above
        // propagates out of the constructor.
        try {
            strMessage = resourceBundle.getString(i_strMessageID);
            // MessageFormat replaces placeholders with the parameters. For example, "Timer {0}
            // failed" with "load" becomes "Timer load failed". Without parameters the text is
            // returned unformatted, so braces and single quotes stay literal.
            if (i_oMessageParameters != null && i_oMessageParameters.length > 0) {
                strMessage = MessageFormat.format(strMessage,
                        i_oMessageParameters);
            }
        } catch (MissingResourceException e) {
            MPLog.warn(LOG_TAG, "No localized message for key \"" + i_strMessageID + "\".", e);
            // A missing key falls back to the identifier itself, so the exception still carries a
            // recognizable message instead of failing.
            strMessage = i_strMessageID;
        }

        return strMessage;
    }
}
