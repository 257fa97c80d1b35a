/*
 * Stand-in for the WebView support library's boundary interface of the same name (only Google's
 * Maven registry serves it): a message the page posted, with just the member this app calls.
 */
package org.chromium.support_lib_boundary;

public interface WebMessageBoundaryInterface {
    String getData();
}
