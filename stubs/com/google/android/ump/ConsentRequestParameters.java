// Stand-in for the User Messaging Platform SDK (not served here): it answers as for a user outside any consent region.
package com.google.android.ump;

/**
 * Unlike the SDK, this Builder has no setters.
 */
public class ConsentRequestParameters {
    private ConsentRequestParameters() {
    }

    public static class Builder {
        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
