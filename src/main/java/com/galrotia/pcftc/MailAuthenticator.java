package com.galrotia.pcftc;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * Answers the mail server's login request with smtp_login and smtp_password.
 */
public class MailAuthenticator extends Authenticator {
    private final PasswordAuthentication authentication;

    public MailAuthenticator(String user, String password) {
        authentication = new PasswordAuthentication(user, password);
    }

    protected PasswordAuthentication getPasswordAuthentication() {
        return authentication;
    }
}
