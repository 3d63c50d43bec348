/*
 * Configures an EclipseLink session so that string values it reads are no longer trimmed and keep
 * their padding.
 */
package com.lanmeren.ac.jpa;

import org.eclipse.persistence.config.SessionCustomizer;
import org.eclipse.persistence.sessions.Session;

public class KeepCharLeftPaddingSessionCustomizer implements SessionCustomizer {

    public KeepCharLeftPaddingSessionCustomizer() {
    }

    public void customize(Session session) throws Exception {
        session.getLogin().setShouldTrimStrings(false);
    }
}
