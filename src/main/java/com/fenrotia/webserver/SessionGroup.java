package com.fenrotia.webserver;

import java.util.Vector;

/**
 * A user group: its name, its members and whether it is enabled (state != 0).
 */
final class SessionGroup {
    String name;
    Vector entries = new Vector(12, 10);
    /**
     * A new group starts enabled. 0 disables it.
     */
    byte state = 1;

    SessionGroup(String name) {
        this.name = name;
    }

    /**
     * Index of the member with this user name, or -1.
     */
    final int findIndex(String userName) {
        for (int i = 0; i < entries.size(); i++) {
            UserAccount u = (UserAccount) entries.elementAt(i);
            // Members without a user name never match, and a null name finds nothing.
            if (u.userName != null && u.userName.equals(userName)) {
                return i;
            }
        }
        return -1;
    }

    final void close() {
        entries.removeAllElements();
    }
}
