// Stand-in for Google Fit (not served): records subscriptions and serves, bucketed, the history that has been handed to it.
package com.google.android.gms.fitness.result;

/**
 * Empty here, while the real class holds the sessions that were read.
 */
public final class SessionReadResponse {
}
