// Stand-in for the help-desk server: the portal (help desk) the current thread works for.
package com.calvodex.mdh;

public final class MDHThreadLocal {

    /** The portal of an installation that has only one. */
    public static final String DEFAULT_HELPDESK = "default"; // No I18N

    private static final ThreadLocal<String> HELPDESK = ThreadLocal.withInitial(() -> DEFAULT_HELPDESK);

    private MDHThreadLocal() {
    }

    /** The current thread's portal; the default one when none is set. */
    public static String getHelpdesk() {
        return HELPDESK.get();
    }
}
