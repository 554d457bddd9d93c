/*
 * Mutable record of one password slot: required flag, salt and encoded password.
 */
package com.fenrotia.webserver;

final class PasswordSlot
{
    byte required = 0;
    int    salt     = 0;
    String password = null;

    public PasswordSlot() { }
}
