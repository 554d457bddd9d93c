/*
 * Keeps the server's user accounts, session groups and two password slots in static state, read
 * from and written to a password definition file. load reads the file once per process, guarded by
 * initialized: a header line, a checksum, two slot lines, then user lines with their USERPARAM and
 * USERGROUP lines; it then compares the stored checksum with one computed from the slots. save
 * writes the same layout back, and setSystemUser calls save after changing a slot. login finds a
 * user by name ignoring case, applies its attributes, encodes the given password and compares it
 * with the stored encoded form, tracking failures and expiry. encodeValue and decodeValue wrap
 * scramble and unscramble in a "////"-prefixed list of comma-separated character codes.
 */
package com.fenrotia.webserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.math.BigInteger;
import java.util.Vector;

final class PasswordManager
{
    /**
     * Set by load to the reloaded account whose name matches the previous default user, or to the
     * Admin account load creates when the file lists no users.
     */
    static UserAccount           defaultUser   =  null;
    /**
     * Set to 2 when load accepts a file whose checksum does not match.
     */
    static int                   corruptLevel  =  0;
    /**
     * Two slots, indexed by account type minus one in setSystemUser and getSalt; load creates any
     * slot that is still null.
     */
    static PasswordSlot[]        passwordSlots =  new PasswordSlot[2];
    static Vector                users         =  new Vector(1, 1);
    static Vector                userGroups    =  new Vector(1, 1);
    /**
     * Switched from 0 to 1 by load as soon as any user carries a SYSUCLP attribute.
     */
    static byte                  uclpMode      =  0;
    /**
     * When nonzero, login skips the password comparison and returns null, adding a
     * Windows-authentication or disabled note to the logged message.
     */
    static byte                  windowsAuthMode =  0;
    static String                domain        =  ".";
    static String                sqlPassword   =  "sql_pass_not_init";
    /**
     * Makes load run its body only once; later calls return true at once.
     */
    static boolean               initialized   =  false;


    /**
     * n is the 1-based slot number, matching the account type, so only 1 and 2 are in range.
     */
    private static int getSalt(int n)
    {
        return (passwordSlots[n - 1]).salt;
    }


    /**
     * Lowercases str, then maps each character to chars[(code + salt - 32) % 94] in buf and
     * returns the salt used, or -1 on a bad character. For example, 'a' (97) with salt 0 gives
     * index 65, and with salt 40 gives (97 + 40 - 32) % 94 = 11.
     */
    static int encodePassword(String str, StringBuffer buf, int salt, boolean chkBadChar)
    {
        String work;
        work = new String(str);
        work = work.toLowerCase();

        char chars[] = new char[]
        {
           '-', 'H', 'U', 'L',  '0', 'k', '1',  '%',
           '^', 'a', '6', ':',  'F', 'G', '/',  'B',
           'X', '@', ']', 'x',  'g', ' ', 't',  'e',
           'p', 'T', 'V', 'W',  'M', 'N', 'z',  '2',
           'w', '_', 'b', ';',  ',', 'o', '&',  'C',
           'A', 'l', 'O', 'y',  '4', '5', '7',  's',
           '|', '\'','I', 'n',  '(', '"', '\\', 'P',
           'v', 'u', 'f', '9',  'S', '.', 'r',  ')',
           'm', 'Z', '{', '3',  'h', '!', 'c',  'd',
           'E', '}', '*', 'K',  'Y', '?', '#',  'Q',
           'R', '`', '8', '<',  '+', 'q', 'J',  'D',
           '>', 'j', '[', '$',  '=', 'i'
        };

        int[] vor = new int[10];

        vor[0] = 7;
        vor[1] = 2;
        vor[2] = 3;
        vor[3] = 9;
        vor[4] = 5;
        vor[5] = 1;
        vor[6] = 4;
        vor[7] = 8;
        vor[8] = 6;

        // With chkBadChar, the incoming salt is an index into vor and must be 0 to 9; vor[9] keeps
        // its default 0, and salt 0 becomes 7.
        if (chkBadChar)
            salt = vor[salt];

        // Cleared first so buf holds only this encoding, one output character per input character.
        buf.setLength(0);

        int i, j, n;
        for (i = 0, j = 0; i < work.length(); ++i)
        {
            // Only ' ' through '}' are accepted; any other character stops the loop, returns -1
            // and leaves buf holding the characters encoded so far.
            if (work.charAt(i) < ' ' || work.charAt(i) > '}')
            {
                System.out.println("Bad password symbol=["+work.charAt(i)+"] dec_code="+(int)(work.charAt(i)));
                salt = -1;
                break;
            }

            // The code is at least 32, so n is never negative; the modulo wraps the salt shift
            // back into the 94-entry table.
            n = (int)(work.charAt(i)) + salt - 32;

            if (j >= buf.length())
               buf.setLength(j + 1);

            // With the salt mapped through vor, n is at most 125 + 9 - 32 = 102, so the modulo
            // wraps it back to index 8 at most.
            buf.setCharAt(j, chars[n % 94]);

            char c = buf.charAt(j);

            // Control characters, space, NUL and 255 in the output become '_', so any space taken
            // from the table is stored as '_'.
            if (c == (char)7 || c == (char)8 || c == (char)12 || c == (char)10 ||
                c == (char)13 || c == (char)9 || c == (char)11 || c == (char)32 || c == (char)0
                || c == (char)255)
                buf.setCharAt(j, '_');

            j++;
        }
        return salt;
    }


    /**
     * type 1 or 2 picks the slot and is also the account type. Each call passes the stored salt
     * through vor again, so repeated calls move it, for example 0, then 7, then 8, then 6.
     */
    static UserAccount setSystemUser(int type, String name, String pass, String group)
    {
        StringBuffer buf = new StringBuffer("");

        int salt = encodePassword(pass, buf, (passwordSlots[type - 1]).salt, true);
        // A bad character returns null before the slot or any account is touched.
        if (salt == -1)
            return null;
        (passwordSlots[type - 1]).salt = salt;
        (passwordSlots[type - 1]).password = buf.toString();
        // From here pass holds the encoded form, which is what the account and its history
        // receive.
        pass = (passwordSlots[type - 1]).password;

        UserAccount u = findUser(name);

        if (u != null)
            u.init(type, getSalt(type), name, pass, "main", 6, group);
        else
        {
            u = new UserAccount(type, getSalt(type), name, pass, "main", 6, group);
            users.add(u);
        }

        // store in the password history vector
        u.pushPasswordHistory(pass, u.type);

        // Writes the whole file at once, so the new slot values and the checksum are stored
        // together.
        save();

        return u;
    }


    /**
     * Returns the matched account on success or null on failure; errorMessage, when given, is
     * cleared first and then receives the text for the user. Only the first account whose name
     * matches, ignoring case, is checked, since every path through the loop body after a match
     * leaves the loop.
     */
    static UserAccount login(String pass, String name, String ipAddr, StringBuffer errorMessage, WebClient wc)
    {
        if (errorMessage != null)
           errorMessage.setLength(0);
        SessionGroup group   = null;
        SessionGroup bgroup   = null;
        int acctEnabled = 1;

        // check account password
        UserAccount u = null;
        // Accounts whose names do not match leave u null, so after the loop u is set only for a
        // matched account.
        for (int n = 0; n < users.size(); ++n)
        {
            u = (UserAccount)users.elementAt(n);
            if (!name.equalsIgnoreCase(u.userName))
            {
                u = null;
                continue;
            }

            // u = the user account
            String dsbl = u.getAttribute("SYSENABLED", false);
            // SYSENABLED "0" disables the account; a non-numeric value throws
            // NumberFormatException out of login.
            if (dsbl != null)
                acctEnabled = Integer.parseInt(dsbl);

            if (acctEnabled == 0)
                break;

            // last group with a non-zero state and last group with state 0
            for (int i3 = 0; i3 < u.groups.size(); ++i3)
            {
                SessionGroup sg = (SessionGroup)u.groups.elementAt(i3);
                if (sg.state != 0)
                    group = sg;
                else
                    bgroup = sg;
            }

            // When every group of the user has state 0, the account counts as disabled and bgroup
            // stays set for the message below.
            if (bgroup != null && group == null)
                break;

            String aut = u.getAttribute("SYSCUSTOMWEB", false);
            // SYSCUSTOMWEB forces level 5; an account at level 5 without it drops to 0 or 1 by the
            // server log level, and its client timeout becomes 60 seconds.
            if (aut != null)
                u.level = 5;
            else if (u.level == 5)
            {
                u.level = (ServerConfig.logLevel != 0) ? 0 : 1;
                if (wc != null) 
                   wc.timeoutSeconds = 60;
            }

            // check for admin user logo path
            String logoPath = u.getAttribute("SYSWEBLOGO", false);
            if (logoPath != null && wc != null)
                wc.bannerPath = logoPath;

            // check for admin user type specific param: inactivity time in mins
            String iat = u.getAttribute("SYSINACTIVITY", false);
            // Minutes to seconds, for example "15" gives 900; with no SYSINACTIVITY the timeout is
            // 180 seconds.
            if (iat != null)
                u.timeoutSeconds = 60*Integer.parseInt(iat); // convert to secs
            else
                u.timeoutSeconds = 180;

            if (windowsAuthMode == 0)
            {
                StringBuffer buf = new StringBuffer("");
                // Here the salt is u.type itself, with no vor mapping, and the result is compared
                // with homeDirectory, the field save writes as the password column.
                encodePassword(pass, buf, u.type, false);
                if (buf.toString().equals(u.homeDirectory))
                {
                    String sPassTries = u.getAttribute("SYSPASSFAIL", false);
                    int passTries = 0;
                    if (sPassTries != null)
                        passTries = Integer.parseInt(sPassTries);
                    int expired = 0;
                    
                    if (passTries != 0)
                    {
                       // loginCount counts failed logins since the last success; going past
                       // SYSPASSFAIL marks expired and fills errorMessage, but u is still
                       // returned.
                       if (u.loginCount > passTries)
                       {
                           expired = 1;
                           if (errorMessage != null)
                           {
                               errorMessage.setLength(0);
                               errorMessage.append("Too many consecutive failed logins. Ask 'Admin' to reset the account.");
                           }
                       }
                    }

                    sPassTries = u.getAttribute("SYSPASSEXP", false);
                    long daysToExpiry = 0;
                    if (sPassTries != null)
                        daysToExpiry = Integer.parseInt(sPassTries);
                    // Days to seconds, for example 30 becomes 2592000; zero means no expiry check.
                    daysToExpiry *= 24*60*60; // to sec
                    if (daysToExpiry != 0)
                    {
                       String lastSaved = u.getAttribute("SYSPASSTIME", false); // secs
                       if (lastSaved != null)
                       {
                          long lastSavedTime;
                          lastSavedTime = (long)(Long.parseLong(lastSaved));
                          long currentTime = System.currentTimeMillis()/1000;
                          // SYSPASSTIME holds the time of the last save in epoch seconds.
                          if (currentTime - lastSavedTime > daysToExpiry)
                          {
                              expired = 1;
                              if (errorMessage != null)
                              {
                                  errorMessage.setLength(0);
                                  errorMessage.append("Sorry, password expired."); 
                                   
                              }
                              // cursor is -1 when expired; otherwise it is the whole days left,
                              // truncated, so 1.5 days left gives 1.
                              u.cursor = -1; // indicates expired
                          }
                          else // compute days left
                          {
                              long timeLeft = daysToExpiry - (currentTime - lastSavedTime);
                              u.cursor = (int)(timeLeft/(24*60*60)); // days left
                          }
                       }
                    }

                    // The failure counter is reset only on a success that is not expired.
                    if (expired == 0) // not expired
                        u.loginCount = 0;

                    return u;
                }
            }

            // Reached on a wrong password or in Windows mode; clearing bgroup makes the message
            // "Login failed" rather than "disabled".
            bgroup = null;
            break;
        }

        // create error text
        String er = (ServerConfig.debugEnabled)?
                "Invalid Remote login: User="+name+" Password=*****"
               :"Invalid Remote login: User="+name;

        if (ipAddr != null)
             er = er+" from "+ipAddr;

        // update failed login history of the user
        if (u != null)
        {
           // The increment is held only in memory; login does not call save.
           u.loginCount += 1;
           er += ( " Failed Logins="+u.loginCount );
        }

        if (windowsAuthMode != 0)
        {
            if (acctEnabled != 0 && bgroup == null)
            {
                er += ("/Windows Authentication failed/"); 
            }
            else
            {
                er += ("/Account or Group is disabled/"); 
            }
        }

        // The failure text is posted at level 1 under the "server" entity.
        NetTools.postMessage("server", er, 1);

        if (errorMessage != null)
        {
            errorMessage.setLength(0);
            
            // The disabled text appears only for a matched account that is switched off or whose
            // groups all have state 0.
            if (u != null && (acctEnabled == 0 || bgroup != null))
                errorMessage.append("Account is disabled!");
            else
                errorMessage.append("Login failed! Please, try again.");
        }
        
        return null;
    }


    /**
     * Writes, in order, the uw/dom header, the checksum, two slot lines, then each user line
     * followed by its USERPARAM lines, then every USERGROUP line. Empty passwords are written as
     * "-", which load turns back into "". A write failure is only logged.
     */
    static void save()
    {
        Writer out;
        try
        {
            out = FileUtil.openWriter("@data\\password.def", "w");
            Printf.printf(out,  "uw=%d dom=%s\r\n", new Integer(windowsAuthMode), domain);

            // output checksum
            Printf.printf(out, "%ld\r\n", new BigInteger(""+computeChecksum()));
            for (int i = 0; i < 2; ++i)
            {
                String pass = (passwordSlots[i]).password;
                if (pass == null || pass.equals(""))
                    pass = "-";
                Printf.printf(out, "%d: required = %d, salt = %d,  password = %s\r\n",
                               new Integer(i),
                               new Integer((passwordSlots[i]).required),
                               new Integer((passwordSlots[i]).salt),
                               pass);
            }

            int i2;
            for (int n = 0; n < users.size(); ++n)
            {
                UserAccount u = (UserAccount)users.elementAt(n);
                String pass = u.homeDirectory;

                if (pass == null || pass.equals(""))
                    pass = "-";

                // Spaces in group names become char 1 so the list stays one whitespace-free token;
                // load turns char 1 back into spaces.
                String group = u.groupNames().replace((char)32, (char)1);

                // Fields go out by position as number, name, type, password, full name, level and
                // groups, the same order as load's scan pattern.
                Printf.printf(out, "%d %s %d ", new Object[] {
                        new Integer(u.number), u.userName, new Integer(u.type)});
                Printf.printf(out, "%s %s %d %s\r\n", pass, u.fullName, new Integer(u.level), group);

                for (i2 = 0; i2 < u.attributes.size(); ++i2)
                {
                   NamePair nph = (NamePair)u.attributes.get(i2);
                   Printf.printf(out, "USERPARAM\t%s\t%s\r\n", nph.name, nph.value);
                }
            }

            // save user groups
            SessionGroup sgroup;
            for (int i3 = 0; i3 < userGroups.size(); ++i3)
            {
                sgroup = (SessionGroup)(userGroups.elementAt(i3));
                Printf.printf(out, "USERGROUP\t%s\t%d\r\n", sgroup.name, new Integer(sgroup.state));
            }

            FileUtil.closeWriter(out);
        }
        catch(IOException e)
        {
            ServerConfig.logError("cannot write to password.def");
        }
    }


    /**
     * Links user and group both ways, skipping either link when it already exists by name. Adding
     * any group other than "None" removes a "None" entry from the user's groups.
     */
    static void addGroupToUser(SessionGroup group, UserAccount u)
    {
        int i1;
        if (u.indexOfGroup(group.name) == -1)
        {
            u.groups.add(group);
            i1 = u.indexOfGroup("None");
            if (i1 != -1 && !group.name.equals("None"))
                u.groups.remove(i1);
        }

        if (group.findIndex(u.userName) == -1)
             group.entries.add(u);
    }


    /**
     * Reads the file into the static state once per process and returns false if it cannot be
     * read, or if the checksum does not match and argument does not start with 'S'. When the
     * server is already running, only the Admin account is rebuilt and the file is not read.
     */
    static boolean load(String argument)
    {
        if (initialized)
            return true;

        initialized = true;

        // init the password slots
        for (int n = 0; n < 2; ++n)
            if (passwordSlots[n] == null)
                passwordSlots[n] = new PasswordSlot();

        // Cleared before either path, so in the running branch Admin ends up as the only entry.
        users.setSize(0);

        if (ServerConfig.running)
        {
            UserAccount u;

            u = findUser("Admin");

            if (u == null)
            {
               u = new UserAccount(1, 0, "Admin", "some", "NO", 0, "None");
               users.add(u);
            }
            else
               u.init(1, 0, "Admin", "some", "NO", 0, "None");

            return true;
        }

        // Falls back to passwreq.def; if neither file opens, the process prints a message and
        // exits.
        BufferedReader pswfi = FileUtil.openReader("@data\\password.def");

        if (pswfi == null)
        {
            pswfi = FileUtil.openReader("@data\\passwreq.def");
        }

        if (pswfi == null)
        {
            String m1 = "Problems with the password file.";
            String m2 = "System directory is either corrupted";
            String m3 = "or tampered with: access denied!";
            System.out.println(m1+"\n"+m2+"\n"+m3);
            System.exit(0);
        }

        // create the array
        BufferedReader[] af = new BufferedReader[1];
        af[0] = pswfi;
        String fn = FileUtil.resolvePath("@data\\password.def");
        String temp;
        Vector params = new Vector();
        long checkSum;

        try
        {
            // The first logical line is either a "uw=... dom=..." header, with the checksum on the
            // next line, or the checksum itself.
            String prs = FileUtil.readLogicalLine(af, fn, false);

            if (prs != null && (prs.indexOf("uw=")) != -1)
            {
                int iw = prs.indexOf("uw=");
                params.setSize(0);
                try { Printf.scan(prs.substring(iw+3), "%d", params);} catch(IOException e) { }
                windowsAuthMode = (byte)(((Integer)params.elementAt(0)).intValue());

                int idom = prs.indexOf("dom=");
                if (idom != -1)
                {
                    params.setSize(0);
                    try { Printf.scan(prs.substring(idom+4), "%s", params);} catch(IOException e) { }
                    domain = (String)params.elementAt(0);
                }

                params.setSize(0);
                Printf.scan(pswfi, "%ld", params);
                checkSum = ((BigInteger)params.elementAt(0)).longValue();
            }
            else
            {
                // A missing or empty first line is treated as an unreadable file, so load returns
                // false.
                if (prs == null || prs.equals(""))
                   throw new IOException();

                params.setSize(0);
                Printf.scan(prs, "%ld", params);
                checkSum = ((BigInteger)params.elementAt(0)).longValue();
            }

            for (int n = 0; n < 2; ++n)
            {
                params.setSize(0);

                // Exactly two slot lines follow; the slot number read here is parsed and not used.
                Printf.scan(pswfi,
                            "%d: required = %d, salt = %d,  password = %s", params);

                ((Integer)params.elementAt(0)).intValue();

                (passwordSlots[n]).required = (byte)(((Integer)params.elementAt(1)).intValue());
                (passwordSlots[n]).salt = ((Integer)params.elementAt(2)).intValue();
                (passwordSlots[n]).password = (String)params.elementAt(3);

                if ((passwordSlots[n]).password.equals("-"))
                    (passwordSlots[n]).password = "";
            }

            // The default user's name is kept before users is cleared, so it can be matched to the
            // reloaded account.
            String dUserName = (defaultUser != null)? defaultUser.userName : "";

            users.setSize(0);

            // set size of the session group vector
            userGroups.setSize(0);
            // The group list always starts with "None"; USERGROUP lines only set the state of
            // groups already in the list and skip other names.
            SessionGroup None = new SessionGroup("None");
            userGroups.add(None);

            UserAccount u = null;
            while ((temp = FileUtil.readLogicalLine(af, fn, false)) != null)
            {
                if (temp.length() == 0)
                    continue;

                String group;
                int pn, type, loglev, endx;
                String uname;
                int n;

                char temp1 = temp.charAt(0);
                // Lines starting with '/', a space or ';' are comments.
                if (temp1 == '/' || temp1 == ' ' || temp.charAt(0) == ';') // comment
                    continue;

                // is this user param
                if (temp.startsWith("USERPARAM"))
                {
                    endx = temp.length();
                    if (temp.charAt(endx-1) == '\n')
                    {
                        --endx;
                        temp = temp.substring(0, endx);
                    }

                    // A USERPARAM line belongs to the most recent user line and is skipped if none
                    // has been read yet.
                    if (u != null)
                    {
                        // toks[1] is the attribute name and toks[2] its value.
                        String toks[] = NetTextUtil.splitTokens((char)9, temp, 3);
                        if (toks.length >= 3)
                        {
                            u.setAttribute(toks[1], toks[2], false, false);
                            if (toks[1].equals("SYSUCLP") && uclpMode == 0)
                                  uclpMode = 1;
                        }
                    }
                    continue;
                }

                if (temp.startsWith("USERGROUP"))
                {
                    endx = temp.length();
                    if (temp.charAt(endx-1) == '\n')
                    {
                        --endx;
                        temp = temp.substring(0, endx);
                    }

                    String toks[] = NetTextUtil.splitTokens((char)9, temp, 3);

                    if (toks.length >= 3)
                    {
                        SessionGroup sg = findGroup(toks[1]);
                        if (sg != null)
                        {
                            params.setSize(0);
                            Printf.scan(toks[2], "%d", params);
                            sg.state = (byte)(((Integer)params.elementAt(0)).intValue());
                        }
                    }

                    continue;
                }

                if (temp1 == (char)9 || temp1 == '\r' || temp1 == '\n')
                    continue;

                // The default level is 0 when server logging is on and 1 otherwise.
                loglev = (ServerConfig.logLevel != 0) ? 0 : 1;

                params.setSize(0);
                Printf.scan(temp, "%d %s %d %s %s %d %s", params);
                n = params.size();

                // A user line with fewer than 4 fields ends user parsing entirely, so any lines
                // after it are not read.
                if (n < 4)
                    break;

                pn = ((Integer)params.elementAt(0)).intValue();
                uname = (String)params.elementAt(1);
                type = ((Integer)params.elementAt(2)).intValue();
                temp = (String)params.elementAt(3);

                String bans;

                // With 4 or 5 fields the fifth value is "NO" and the level takes the default; a
                // 7th field gives the group list, with char 1 turned back into spaces.
                if (n < 6)
                {
                    bans = "NO";
                    loglev = (ServerConfig.logLevel != 0) ? 0 : 1;
                }
                else
                {
                    bans = (String)params.elementAt(4);
                    loglev = ((Integer)params.elementAt(5)).intValue();
                }

                if (n < 7) // no group name exist
                    group = "None";
                else
                {
                    group = (String)params.elementAt(6);
                    group = group.replace((char)1, (char)32);
                }

                if (temp.equals("-"))
                    temp = "";

                u = findUser(uname);

                if (u != null)
                    u.init(pn, type, uname, temp, bans, loglev, group);
                else
                {
                   u = new UserAccount(pn, type, uname, temp, bans, loglev, group);
                   users.add(u);
                }

                if (dUserName.equalsIgnoreCase(u.userName))
                    defaultUser = u;
            }

            // When the file lists no users, an Admin account is built from slot 0 and becomes the
            // default user.
            if (users.size() == 0) // no users defined
            {
               u = new UserAccount(1, (passwordSlots[0]).salt, "Admin", (passwordSlots[0]).password,
                                   "NO", 6, "None");
               users.add(u);
               defaultUser = u;
            }

            FileUtil.closeReader(pswfi);
        }
        catch(IOException e)
        {
            ServerConfig.logError("could not read password file, corrupted?");
            return false;
        }

        // On a mismatch with an 'S' argument, both slots are set to fixed values and saved, so the
        // file's checksum matches again.
        if (checkSum != computeChecksum())
        {
            ServerConfig.printLine("password file is corrupted:");
            if (argument.charAt(0) != 'S')
                return false;
            corruptLevel = 2;
            (passwordSlots[0]).required = 1;
            (passwordSlots[0]).salt = 0;
            (passwordSlots[0]).password = "<qR!8J}<Q8";
            (passwordSlots[1]).required = 1;
            (passwordSlots[1]).salt = 5;
            (passwordSlots[1]).password = "[>*D";
            save();
        }
        return true;
    }


    /**
     * Counts characters of str1 that occur anywhere in str, counting repeats again, and stops once
     * n are found; for example str "ab", str1 "aa", n 2 gives true.
     */
    static boolean containsAtLeast(String str, int n, String str1)
    {
        int n1 = 0;
        for (int i1 = 0; i1 < str1.length(); ++i1)
        {
            if (str.indexOf(str1.charAt(i1)) != -1)
            {
                ++n1;
                if (n1 >= n)
                    return true;
            }
        }
        return false;
    }


    /**
     * Reverses str and adds each output position to its code, output[i] = str[n-1-i] + i; for
     * example "ab" gives 'b'+0, 'a'+1, that is "bb".
     */
    static String scramble(String str)
    {
        int n = str.length();
        String str1 = "";
        for (int i1 = 0; i1 < n; ++i1)
        {
            char c = (char)((str.charAt(n - 1 - i1)) + i1);
            str1 += c;
        }
        return str1;
    }


    static void placeholder()
    {
    }


    /**
     * Sums each slot character times a running position m, which counts on across both slots from
     * 1, times (required + 2) times (salt + 3), stopping a slot at a NUL character. For example, a
     * single "A" (65) with required 0 and salt 0 adds 65 * 1 * 2 * 3 = 390.
     */
    private static long computeChecksum()
    {
        int m = 1;
        long checkSum = 0;
        for (int n = 0; n < 2; ++n)
        {
            int z = 0;
            while (z < (passwordSlots[n]).password.length())
            {
                char ch = (passwordSlots[n]).password.charAt(z++);
                if (ch == 0)
                    break;
                checkSum += (ch * m++ * ((passwordSlots[n]).required + 2) * ((passwordSlots[n]).salt + 3));
            }
        }
        return checkSum;
    }


    /**
     * Undoes scramble by subtracting the source position, output[i] = str[n-1-i] - (n-1-i); for
     * example "bb" gives 'b'-1 = 'a', then 'b'-0 = 'b', that is "ab".
     */
    static String unscramble(String str)
    {
        int n = str.length();

        String str1 = "";
        for (int i1 = 0; i1 < n; ++i1)
        {
            char c = (char)((str.charAt(n - 1 - i1)) - (n - 1 - i1));
            str1 += c;
        }
        return str1;
    }


    /**
     * A value that already starts with "////" is returned unchanged, so encoding twice has no
     * further effect; otherwise "ab" becomes "////98,98,", the codes of its scrambled form, each
     * followed by a comma.
     */
    static String encodeValue(String str)
    {
        String str2;

        if (str.length() >= 4 && str.startsWith("////"))
            return new String(str);

        str2 = "////";

        String str1 = scramble(str);

        int n = str1.length();
        for (int i1 = 0; i1 < n; ++i1)
        {
            String str3;
            str3 = "?";
            // If formatting fails, "?" is appended in place of that code.
            try { str3 = Printf.format("%d,", new Integer((int)str1.charAt(i1))); } catch(IOException e) {;}
            str2 += str3;
        }
        return str2;
    }


    /**
     * Input without the "////" prefix is returned unchanged; otherwise codes are read until an
     * empty or non-numeric token and then unscrambled, so "////98,98," gives "ab".
     */
    static String decodeValue(String str)
    {
        if (str.length() < 4 || !str.startsWith("////"))
            return new String(str);

        String str2 = "";

        int n;
        String[] chars = str.substring(4).split(",");

        for (int i1 = 0; i1 < chars.length && !chars[i1].equals(""); ++i1)
        {
            try
            {
                n = Integer.parseInt(chars[i1]);
            }
            catch (NumberFormatException e)
            {
                break;
            }

            str2 += (char)n;
        }
        return unscramble(str2);
    }


    /**
     * Matches names exactly, with case, and returns the first match or null.
     */
    static SessionGroup findGroup(String name)
    {
        SessionGroup sg;

        for (int i = 0; i < userGroups.size(); ++i)
        {
            sg = (SessionGroup)userGroups.elementAt(i);
            if (name.equals(sg.name))
                return sg;
        }
        return null;
    }

    /**
     * Matches names ignoring case, the same rule login uses, and returns the first match or null.
     */
    static UserAccount findUser(String name)
    {
        UserAccount u;
        for (int i = 0; i < users.size(); ++i)
        {
            u = ((UserAccount)users.elementAt(i));
            if (name.equalsIgnoreCase(u.userName))
                return u;
        }
        return null;
    }
}
