/*
 * Loads MIB definition files into shared BlockCommands blocks of MibObject entries, resolves
 * object names through a chain of caches, and reads simulation files into SnmpPacketBuilder
 * instances. loadMib parses one file and caches it in loadedMibs, and loadMibs loads a caller's
 * file arguments into its listsA. findObject then searches the caller's listsB, the global
 * loadedObjects, listsA, the device type's mibList and finally loadedMibs, copying each hit into
 * the earlier caches. loadSim needs a block that is already loaded, because it resolves each value
 * line against that block's objects.
 */
package com.fenrotia.webserver;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

public final class BlockCommands
{
    /**
     * Every block parsed by loadMib; it is searched by name, ignoring letter case, before a file
     * is parsed again.
     */
    public static LockedVector loadedMibs = new LockedVector(10, 12);
    /**
     * Objects already resolved by findObject from any block, shared by all callers.
     */
    public static LockedVector loadedObjects = new LockedVector(10, 12);
    /**
     * True while loadMib is running; each return path of loadMib sets it back to false, and a new
     * call waits in 1 ms sleeps until it is clear.
     */
    static boolean loading = false;
    public String name;
    public String path;
    public Vector objects;
    /**
     * Number of dot-separated parts in path.
     */
    int oidLength;

    private BlockCommands(String blockName, String initialLine)
    {
        this.name = blockName;
        // Spaces in the header line become dots, so 'a b c' is stored as 'a.b.c'.
        this.path = initialLine.trim().replace(' ', '.');
        this.objects = new Vector(12, 10);
        this.oidLength = NetTextUtil.splitTokens('.', this.path, 200).length;
    }

    /**
     * Returns the cached MIB for this file name, or parses the file and caches it; returns null on
     * a syntax or read error or an empty file. The first non-comment line becomes the block path
     * and each later line with four or more tokens becomes one object.
     */
    static synchronized BlockCommands loadMib(String filename)
    {
        // wait until no other MIB is being loaded
        while (loading)
        {
            try
            {
                Thread.sleep(1L);
            }
            catch (Exception e)
            {
            }
        }
        loading = true;

        int i;
        BlockCommands existingMib = null;

        if (loadedMibs != null)
        {
            // On a match the loop breaks with existingMib set, and every mismatch resets it to
            // null, so after the loop it is non-null only for a cached block.
            for (i = 0; i < loadedMibs.size(); ++i)
            {
                existingMib = (BlockCommands) loadedMibs.get(i);
                if ((existingMib == null) || (!existingMib.name.equalsIgnoreCase(filename)))
                {
                    existingMib = null;
                    continue;
                }

                break;
            }
        }

        if (existingMib != null)
        {
            loading = false;
            return existingMib;
        }

        BlockCommands newBlock = null;
        // Used only in the error messages.
        String path = FileUtil.resolvePath(filename);
        BufferedReader reader = null;

        try
        {
            // from the storage root, or from the assets where the root has no such file
            reader = FileUtil.openReader(filename);
            if (reader == null)
            {
                throw new IOException("no such file");
            }

            String line;
            String[] tokens;

            while ((line = reader.readLine()) != null)
            {
                // Text from '//' on is dropped first, so both inline comments and whole comment
                // lines are gone before the blank check.
                i = line.indexOf("//");
                if (i != -1)
                {
                    line = line.substring(0, i);
                }

                line = line.trim();
                if (line.equalsIgnoreCase(""))
                {
                    continue;
                }

                if (newBlock == null)
                {
                    if ((line.startsWith("//")) || (line.startsWith("#version")))
                    {
                        continue;
                    }

                    newBlock = new BlockCommands(filename, line);
                    continue;
                }

                // Lines starting with '>', '-', '{' or '*' never become objects.
                if ((line.charAt(0) == '>') || (line.charAt(0) == '-') || (line.charAt(0) == '{') || (line.charAt(0) == '*'))
                {
                    continue;
                }

                i = line.indexOf(" $ ");
                if (i != -1)
                {
                    line = line.substring(0, i);
                }

                tokens = NetTextUtil.splitTokens(' ', line, 100);

                // Lines with fewer than four tokens are ignored. Otherwise the second-to-last
                // token must be an integer, and a NumberFormatException there lands in the catch
                // below and fails the whole load.
                if (tokens.length < 4)
                {
                    continue;
                }

                int type = Integer.parseInt(tokens[(tokens.length - 2)]);

                String objectPath = null;
                int indexCount = 0;
                // A ' -1 ' marks an indexed object. The '-1' tokens directly before the last two
                // tokens are counted backward into indexCount, and the path ends where the first '
                // -1 ' begins. For 'ifX t 1 3 6 -1 2 0' the token count is 8, so m starts at 5
                // ('-1') and stops at 4 ('6'), giving indexCount 1 and path 'ifX t 1 3 6'.
                i = line.indexOf(" -1 ");
                if (i != -1)
                {
                    for (int m = tokens.length - 3; tokens[m].equals("-1"); --m)
                    {
                        ++indexCount;
                    }

                    objectPath = line.substring(0, i);
                }
                else
                {
                    // Without a -1 the line must contain ' 0 ', and the path keeps that 0. For
                    // 'sysX t 1 3 0 4 0' the path is 'sysX t 1 3 0 ', which ends as '1.3.0' with
                    // syntax 4.
                    i = line.indexOf(" 0 ");
                    if (i == -1)
                    {
                        // A line with neither marker aborts the whole load. The reader is closed
                        // here and set to null so the finally block does not close it again, and
                        // nothing is cached.
                        ServerConfig.logError("syntax error in mio? [" + path + "]");
                        try
                        {
                            reader.close();
                            reader = null;
                        }
                        catch (IOException ioError)
                        {
                        }

                        loading = false;

                        return null;
                    }

                    objectPath = line.substring(0, i + 3);
                }

                // Drops the first two tokens and one separator after each, leaving only the OID
                // numbers, so 'ifX t 1 3 6' becomes '1 3 6'.
                objectPath = objectPath.substring(tokens[0].length() + 1 + tokens[1].length() + 1);

                newBlock.objects.add(new MibObject(tokens[0], objectPath, indexCount, type, newBlock));
            }
        }
        catch (Exception ex)
        {
            // A missing file, read failures and bad numbers all end here. Nothing is cached, so
            // the next call parses the file again.
            ServerConfig.logError("addMib Exception:[" + path + "],exmessage=" + ex.getMessage());
            loading = false;
            return null;
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException ioError)
                {
                }
            }
        }

        // an empty file gives no MIB
        if (newBlock == null)
        {
            loading = false;
            return null;
        }
        // Only a fully parsed block is cached, so later calls with the same name in any letter
        // case get this instance.
        loadedMibs.add(newBlock);
        System.out.println("loaded mib [" + filename + "],objects=" + newBlock.objects.size());

        loading = false;

        return newBlock;
    }

    /**
     * Resolves an object name, matching case exactly, in a fixed order: the requester's listsB,
     * the global loadedObjects, the requester's listsA blocks, its device type's mibList, then
     * every loaded block. A hit in a later stage is appended to the requester's listsB, which is
     * created on demand. Hits from the block searches are also added to loadedObjects, so repeat
     * lookups stop early. With a null requester only loadedObjects and loadedMibs are searched;
     * null means no stage had the name.
     */
    static MibObject findObject(String name, CtrlWin requester)
    {
        MibObject found = null;

        if ((requester != null) && (requester.listsB != null))
        {
            for (int i = 0; i < requester.listsB.size(); ++i)
            {
                found = (MibObject) requester.listsB.elementAt(i);
                if ((found != null) && (found.name.equals(name)))
                {
                    return found;
                }

            }

        }

        if (loadedObjects != null)
        {
            for (int i = 0; i < loadedObjects.size(); ++i)
            {
                found = (MibObject) loadedObjects.get(i);
                if ((found != null) && (found.name.equals(name)))
                {
                    if (requester != null)
                    {
                        if (requester.listsB == null)
                        {
                            requester.listsB = new Vector(12, 10);
                        }

                        requester.listsB.add(found);
                    }

                    return found;
                }

            }

        }

        if ((requester != null) && (requester.listsA != null))
        {
            for (int i = 0; i < requester.listsA.size(); ++i)
            {
                BlockCommands mib = (BlockCommands) requester.listsA.elementAt(i);
                if (mib == null)
                {
                    continue;
                }

                found = mib.findObjectByName(name);
                if (found == null)
                {
                    continue;
                }

                if (requester.listsB == null)
                {
                    requester.listsB = new Vector(12, 10);
                }

                requester.listsB.add(found);
                loadedObjects.add(found);

                return found;
            }

        }

        if ((requester != null) && (requester.device != null) && (requester.device.deviceType != null) && (requester.device.deviceType.mibList != null))
        {
            for (int i = 0; i < requester.device.deviceType.mibList.size(); ++i)
            {
                BlockCommands mib = (BlockCommands) requester.device.deviceType.mibList.elementAt(i);
                if (mib == null)
                {
                    continue;
                }

                found = mib.findObjectByName(name);
                if (found == null)
                {
                    continue;
                }

                if (requester.listsB == null)
                {
                    requester.listsB = new Vector(12, 10);
                }

                requester.listsB.add(found);
                loadedObjects.add(found);

                return found;
            }

        }

        if (loadedMibs != null)
        {
            for (int i = 0; i < loadedMibs.size(); ++i)
            {
                BlockCommands mib = (BlockCommands) loadedMibs.get(i);
                if (mib == null)
                {
                    continue;
                }

                found = mib.findObjectByName(name);
                if (found == null)
                {
                    continue;
                }

                if (requester != null)
                {
                    if (requester.listsB == null)
                    {
                        requester.listsB = new Vector(12, 10);
                    }

                    requester.listsB.add(found);
                }

                loadedObjects.add(found);
                return found;
            }

        }

        return null;
    }

    /**
     * Reads a simulation file for one block. Lines between TABLEBEGIN and TABLEEND become a table
     * of rows of space-separated strings, and simulate treats the first row as a header of object
     * names. Any other 'name value' line stores the value for the block's object of that name; the
     * first line for an object is kept, and unknown names are skipped. Returns null when the file
     * cannot be opened; device must be non-null because its name is logged.
     */
    static SnmpPacketBuilder loadSim(String filename, String name, BlockCommands mib, Device device)
    {
        BufferedReader reader = FileUtil.openReader(filename);

        if (reader != null)
        {
            BufferedReader[] readerSlot = new BufferedReader[1];
            readerSlot[0] = reader;
            String path = FileUtil.resolvePath(filename);
            Vector currentTable = null;

            SnmpPacketBuilder returnCell = new SnmpPacketBuilder(name, filename, mib);

            while (true)
            {
                String line = FileUtil.readLogicalLine(readerSlot, path, true);

                if (line == null)
                {
                    break;
                }

                if ((line.equals("")) || (line.charAt(0) == '#'))
                {
                    continue;
                }

                if (line.startsWith("TABLEBEGIN"))
                {
                    currentTable = new Vector(20, 10);
                    continue;
                }

                if (line.startsWith("TABLEEND"))
                {
                    returnCell.tables.add(currentTable);
                    currentTable = null;
                    continue;
                }

                if (currentTable != null)
                {
                    String[] tokens = NetTextUtil.splitTokens(' ', line, 100);

                    Vector row = new Vector(tokens.length, 1);

                    for (int i = 0; i < tokens.length; ++i)
                    {
                        row.add(new String(tokens[i]));
                    }

                    currentTable.add(row);
                    continue;
                }

                int idx = line.indexOf(' ');

                if (idx == -1)
                {
                    continue;
                }

                MibObject found = mib.findObjectByName(line.substring(0, idx));

                if ((found == null) || (returnCell.fixedValues.get(found) != null))
                {
                    continue;
                }

                returnCell.fixedValues.put(found, line.substring(idx + 1).trim());
            }

            FileUtil.closeReader(reader);

            System.out.println("loaded sim [" + filename + "] device=" + device.name);

            return returnCell;
        }

        return null;
    }

    /**
     * Loads up to 100 file names from the caller's arguments, stopping at the first null, and
     * appends each block to caller.listsA for findObject. The first file that fails returns the
     * caller's runtimeError result, and blocks loaded before it stay in listsA.
     */
    static boolean loadMibs(CtrlWin caller)
    {
        Vector args = caller.getArgs();

        for (int i = 0; i < 100; ++i)
        {
            String filename = CtrlWin.getStringAt(i, args);

            if (filename == null)
            {
                break;
            }

            BlockCommands mib = loadMib(filename);

            if (mib == null)
            {
                return caller.runtimeError("loadMibs: error in mio=" + filename);
            }

            if (caller.listsA == null)
            {
                caller.listsA = new Vector(10, 2);
            }

            caller.listsA.add(mib);
        }

        return true;
    }

    /**
     * Linear search of this block's objects with an exact, case-sensitive name match; the first
     * match wins, and null means none.
     */
    private MibObject findObjectByName(String objectName)
    {
        for (int i = 0; i < this.objects.size(); ++i)
        {
            MibObject ret = (MibObject) this.objects.elementAt(i);

            if ((ret != null) && (ret.name.equals(objectName)))
            {
                return ret;
            }
        }

        return null;
    }
}
