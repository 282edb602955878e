// Stand-in for the help-desk server's licence module: it always refuses, nothing passes it.
package com.adventnet.tools.prevalent;

import java.util.Date;

/** The evaluation period of the licence; with no licence there is no expiry date. */
public class Vendee {

    private static final Vendee INSTANCE = new Vendee();

    public static Vendee getInstance() {
        return INSTANCE;
    }

    public Date getEvaluationExpiryDate() {
        return null;
    }
}
