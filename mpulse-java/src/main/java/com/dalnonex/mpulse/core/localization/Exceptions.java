package com.dalnonex.mpulse.core.localization;

import java.util.ListResourceBundle;

/**
 * The default messages of MPulseException, keyed by its message identifiers.
 */
public class Exceptions extends ListResourceBundle {
    @Override
    protected Object[][] getContents() {
        return new Object[][] {
            { "MPulseException.MPulseInternalNotInitialized", "MPulse has not been initialized." },
            { "MPulseException.MPContextNotInitialized", "MPContext has not been initialized." },
        };
    }
}
