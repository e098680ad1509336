package com.talvavio.light.light.domain;

/**
 * A Google Fit session, the element type of GoogleFitApi.sessionsArrayList; nothing reads its
 * fields.
 */
public class GoogleFitSession {
}
