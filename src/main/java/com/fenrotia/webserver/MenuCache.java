/*
 * Caches parsed menu XML files, keyed case-insensitively by resolved path. loadMenu returns a
 * cached entry when one is present. Only when ServerConfig.debugEnabled is set and
 * ServerConfig.initialized is false does it recheck the file's modification time and reload a
 * newer file, replacing the old entry.
 */
package com.fenrotia.webserver;

import java.io.File;

public final class MenuCache
{
    private static LockedVector cache = new LockedVector(10, 10);
    public String name;
    public String path;
    public XmlElement config;
    long lastModified;

    private MenuCache(String name, String path, XmlElement config, long lastModified)
    {
        this.name = name;
        this.path = path.replace('\\', '/');
        this.config = config;
        this.lastModified = lastModified;
    }

    static MenuCache loadMenu(String path)
    {
        MenuCache mc = null;
        String resolved = FileUtil.resolvePath(path);
        // Example: a resolved path of pathSeparator + "/menus/a.xml" turns path into
        // "@menus/a.xml"; the +1 drops the character after the separator.
        if(path.charAt(0) != '@' && resolved.startsWith(ServerConfig.pathSeparator))
            path = "@" + resolved.substring(ServerConfig.pathSeparator.length() + 1);

        if((mc = findCachedMenu(resolved)) == null || ServerConfig.debugEnabled && !ServerConfig.initialized)
        {
            if(ServerConfig.initialized)
            {
                if(!FileUtil.exists(resolved))
                {
                    ServerConfig.logError("Android Load Menu: no menu file" + resolved);
                    mc = null;
                } else
                {
                    // Entries loaded on this branch get a timestamp of 0.
                    mc = loadMenuFile(resolved, path, 0L);
                }
            } else
            {
                File file = new File(resolved);
                if(!file.exists())
                {
                    ServerConfig.logError("load menu: no menu file" + resolved);
                    mc = null;
                } else
                {
                    long l = file.lastModified();
                    if(mc != null)
                    {
                        // A cached copy at least as new as the file is kept. Otherwise it leaves
                        // the cache before the reload, so a failed reload returns null.
                        if(mc.lastModified >= l)
                            return mc;
                        cache.remove(mc);
                    }
                    mc = loadMenuFile(resolved, path, l);
                }
            }
        }
        return mc;
    }

    /**
     * Only a successfully parsed file enters the cache, stored under its resolved path as the
     * name.
     */
    private static MenuCache loadMenuFile(String file, String path, long l)
    {
        MenuCache mc = null;
        XmlElement xmlnode = XmlLoader.loadXml(file);
        if(xmlnode == null)
        {
            ServerConfig.logError("canot load menu: " + file);
            mc = null;
        } else
        {
            mc = new MenuCache(file, path, xmlnode, l);
            cache.add(mc);
        }
        return mc;
    }

    private static MenuCache findCachedMenu(String name)
    {
        MenuCache mc = null;
        for(int i = 0; i < cache.size(); i++)
        {
            mc = (MenuCache) cache.get(i);
            if(mc.name.equalsIgnoreCase(name))
            {
                return mc;
            }
        }
        return null;
    }
}
