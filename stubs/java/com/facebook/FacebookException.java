// Stand-in for the Facebook SDK's FacebookException: the error the Facebook stand-ins report.
package com.facebook;

/**
 * Lacks the SDK's cause and format-argument constructors.
 */
public class FacebookException extends RuntimeException {
    public FacebookException() {
        super();
    }

    public FacebookException(String message) {
        super(message);
    }
}
