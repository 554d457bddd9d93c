/*
 * Turns a log message into one fixed-layout line and passes it, with its level and optional
 * context, to the alarm log. Both log overloads pass null context to logFull, and the short one
 * also uses level 1. logFull cuts the text to 330 characters, replaces quotes, backslashes,
 * parentheses and control characters, rewrites "0x", adds a time to the second and moves any
 * out-of-range level to 4. Null text produces no entry.
 */
package com.fenrotia.webserver;

import java.io.IOException;
import java.util.Date;

public final class ServerLog
{
    /**
     * Indexed by the level, 0 to 5, to fill the level column, so level 1 prints WARNING.
     */
    static String[] levelNamesUpper = new String[] {
          "CRITICAL",
          "WARNING",
          "INFO",
          "NORMAL",
          "UNKNOWN",
          "MAJOR"
          };

    static String[] levelNames = new String[] {
          "Critical",
          "Warning",
          "Info",
          "Normal",
          "Unknown",
          "Major"
          };

    /**
     * Maps each level, named in its comment, to a position; this order puts Warning last.
     */
    static int levelOrderA[] = new int[] {
           0, // cr
           5, // wr
           1, // in
           2, // nor
           3, // unk
           4  // major
    };

    /**
     * The same mapping with Major moved to position 1 and the levels from Warning onward shifted
     * down one.
     */
    static int levelOrderB[] = new int[] {
           0, // cr
           2, // wr
           3, // in
           4, // nor
           5, // unk
           1  // major
    };


    static int      logMode          =  0;
    static int      sizeSmall        =  8;
    static int      sizeLarge        =  16;
    static long     lastWriteTime    =  0;
    static boolean  enabled          =  false;
    static long     lastTime         =  0;

    public static void log(String entity, String text)
    {
       // Level 1 is the default, shown as WARNING.
       logFull(entity, text, 1, null, null, null, null);
    }

    public static void log(String entity, String text, int level)
    {
       logFull(entity, text, level, null, null, null, null);
    }

    public static void logFull(String entity, String text, int level, MapDevice agent,
                               VariableList varList, Placeholder display, UserAccount user)
    {
        // A null or empty entity is logged as "Server".
        if (entity == null || entity.equals(""))
            entity = "Server";

        if (text != null)
        {
           // Cut before the replacements; each replacement keeps the length, so the logged text is
           // at most 330 characters.
           if (text.length() > 330)
                  text = text.substring(0, 330);
           text = text.replace((char)39, (char)47);    // ' -> /
           text = text.replace((char)92, (char)47);    // \ -> /
           text = text.replace((char)10, (char)32);    // ^n -> space
           text = text.replace((char)9, (char)32);    // ^t -> space
           text = text.replace((char)13, (char)32);    // ^r -> space
           text = text.replace((char)40, (char)47);    // ( -> /
           text = text.replace((char)41, (char)47);    // ) -> /
           text = NetTextUtil.replaceAllMaybeIgnoreCase(text, "0x", "Ox", true);

           Date dt = new Date();
           dt.getTime();
           String tim = ServerConfig.formatDateString(dt);
           // The formatted date is kept only up to the seconds.
           tim = tim.substring(0, 19); // down to sec

           // save it to alarm log
           if (level < 0 || level > 5)
                level = 4; // unknown

           String userName = (user != null)? user.userName : "n/a";
           String logStr = "strlogerror";
           try
           {
              // Columns are time, user, entity, level name and text, separated by colons; if
              // formatting fails, the line "strlogerror" is logged instead.
              logStr = Printf.format("%s:%18s:%18s:%8s:%s",
                           tim, userName, entity, levelNamesUpper[level],
                           text);
           }
           catch (IOException e) { ; }

           // The level passed on is the one after range correction.
           AlarmLog.logAlarm(logStr, null, agent, varList, display, level);
        }
    }
}
