package com.dalvaza.bee.gateway;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/** Gives one login and password to the JDK's HTTP connections (e.g. to fetch a WSDL from the gateway). */
public class BasicAuthenticator extends Authenticator {
    private final String login;
    private final String password;

    public BasicAuthenticator(String login, String password) {
        this.login = login;
        this.password = password;
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        // The same login and password answer every challenge, whatever host or realm asks; a null
        // password throws at the first challenge.
        return new PasswordAuthentication(login, password.toCharArray());
    }
}
