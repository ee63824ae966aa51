package com.ixvatro.efa.ticketing;

/**
 * Handed to a ticketing system's welcome view, for the sign-in that the view may lead to.
 */
public interface AuthenticatorCallback {
}
