/*
 * Keeps a static list of device maps loaded from a maps XML file, each map holding the MapDevice
 * objects built from its own device list file. loadMaps builds the whole list, starts polling
 * every device it creates and closes the windows of the devices in the list it replaces. The
 * script functions here take a CtrlWin, read their arguments from it and put their result at
 * window.stack[window.stackTop]. Devices get one global number by counting through the maps in
 * list order, and findDeviceIndex and selectDevice share that numbering.
 */
package com.fenrotia.webserver;

import java.util.Vector;

public final class DeviceMap
{
    /**
     * Null until findMap or loadMaps runs; loadMaps sets it back to null when a load fails, and
     * findMap then replaces that with an empty list.
     */
    public static LockedVector maps;
    public static XmlElement mapsDocument;
    static int mapCounter = 0;

    Vector listeners;
    Vector observers;
    NamedValue namedValue;
    LedPlaceholder ledPlaceholder;
    boolean loaded;
    public String name;
    public String path;
    public XmlElement mapNode;
    LockedVector devices;
    boolean modified;
    public XmlElement devicesDocument;
    /**
     * save writes the device list only while this is true, and clears it before writing so one
     * request gives one write.
     */
    boolean pendingSave;
    String mapFile;

    /**
     * Builds the map and all its devices at once. An entry is skipped with a message if it lacks
     * name or devfile, if its device file fails to load, or if its type has no Device. An
     * unreadable list leaves the map empty but still created.
     */
    private DeviceMap(String mapname, String path, XmlElement mapNode, String mapfile)
    {
        // The map's hot areas and links: no map view in the tree draws or fills them.
        listeners = new Vector();
        observers = new Vector();
        namedValue = null;
        ledPlaceholder = null;
        loaded = false;
        modified = false;
        pendingSave = false;
        name = mapname;
        this.path = path.replace('\\', '/');
        // a map with no devlist keeps its list beside its devices
        mapFile = (mapfile == null ? "@data/maps/" + mapname + "/devlist.xml" : mapfile).replace('\\', '/');
        this.mapNode = mapNode;
        devices = new LockedVector(10, 10);
        devicesDocument = XmlLoader.loadXml(mapFile);
        if(devicesDocument == null)
            ServerConfig.logError("Error: map=[" + name + "] will be empty because something is wrong with file=" + mapFile);
        else
        if(devicesDocument.children != null)
        {

            for(int i = 0; i < devicesDocument.children.size(); i++)
            {
                XmlElement entry = (XmlElement) devicesDocument.children.elementAt(i);
                String deviceName = entry.getAttribute("name");
                String deviceFile = entry.getAttribute("devfile");
                if(deviceFile != null)
                    deviceFile = deviceFile.replace('\\', '/');
                String deviceType = entry.getAttribute("type");
                if(deviceName != null && deviceFile != null)
                {
                    XmlElement deviceDocument = XmlLoader.loadXml(deviceFile);
                    if(deviceDocument != null)
                    {
                        Device device = Device.findDevice(deviceType);
                        if(device != null)
                        {
                            MapDevice devone = new MapDevice(deviceName, this, deviceFile, deviceDocument, device, entry);
                            devices.add(devone);
                            // Polling starts as soon as each device is added, while the
                            // constructor is still running.
                            devone.startPolling();
                            System.out.println("adding devone=[" + deviceName + "] to map=[" + name + ",devfile=[" + deviceFile + "]");
                            continue;
                        }
                    }
                }
                if(deviceFile == null)
                    deviceFile = "null";
                System.out.println("Error: skipping wrong devone entry " + i + " in  file: " + deviceFile);
            }

        }
    }

    final void save()
    {
        if(pendingSave)
        {
            pendingSave = false;
            XmlLoader.saveXml(devicesDocument, mapFile);
        }
    }

    /**
     * Matches names case-insensitively and returns the first hit, creating an empty list first so
     * the loop below never sees maps as null.
     */
    static DeviceMap findMap(String name)
    {
        if(maps == null)
            maps = new LockedVector(12, 10);
        for(int i = 0; i < maps.size(); i++)
        {
            DeviceMap map = (DeviceMap) maps.get(i);
            if(map.name.equalsIgnoreCase(name))
                return map;
        }


        return null;
    }

    static boolean loadMaps(CtrlWin window)
    {
        String fileName = CtrlWin.getStringAt(0, window.getArgs());
        if(fileName == null)
            return window.runtimeError("loadMaps: error operand");
        mapsDocument = XmlLoader.loadXml(fileName);
        LockedVector m;
        if(mapsDocument != null)
        {
            m = new LockedVector(12, 10);
            // A document with no children gives an empty, non-null list, so the load still counts
            // as a success with zero maps.
            for(int i = 0; mapsDocument.children != null && i < mapsDocument.children.size(); i++)
            {
                XmlElement entry = (XmlElement) mapsDocument.children.elementAt(i);
                String mapName = entry.getAttribute("name");
                String mapPath = entry.getAttribute("path");
                String deviceList = entry.getAttribute("devlist");
                if(mapName == null || mapPath == null)
                {
                    String message = "wrong format of maps.xml file: " + fileName;
                    System.out.println(message);
                    ServerConfig.logError(message);
                    // One bad entry discards every map built so far in this call and fails the
                    // whole load.
                    m = null;
                    break;
                }
                System.out.println("adding map=[" + mapName + "] path=[" + mapPath + "] devlistfile=[" + deviceList + "]");
                m.add(new DeviceMap(mapName, mapPath, entry, deviceList));
            }

        } else
        {
            String message = "canot load maps.xml file: " + fileName;
            System.out.println(message);
            ServerConfig.logError(message);
            m = null;
        }
        // the devices of the maps replaced stop polling
        for(int i = 0; maps != null && i < maps.size(); i++)
        {
            LockedVector old = ((DeviceMap) maps.get(i)).devices;
            for(int k = 0; k < old.size(); k++)
                CtrlWin.closeWindow(((MapDevice) old.get(k)).ctrlWin);
        }
        // The old list is replaced even when this load failed, so a failed call leaves no maps.
        maps = m;
        if(m == null)
            return window.runtimeError("loadMaps: cannot load maps");
        window.stack[window.stackTop] = new Variant(1L);
        return true;
    }

    static int findDeviceIndex(MapDevice device)
    {
        if(device == null || maps == null || maps.size() == 0)
            return -1;
        // Starting at -1 makes i + 1 the count of devices before the match; with maps of 2 and 3
        // devices, the second device of the second map returns 3.
        int i = -1;
        for(int j = 0; j < maps.size(); j++)
        {
            DeviceMap map = (DeviceMap) maps.get(j);
            for(int k = 0; k < map.devices.size(); k++)
            {
                MapDevice devTest = (MapDevice) map.devices.get(k);
                if(device == devTest)
                    return i + 1;
                i++;
            }

        }

        return -1;
    }

    static boolean deviceIndex(CtrlWin window)
    {
        // Pushes -1 when the window has no device or its device belongs to no map.
        int i = findDeviceIndex(window.device);
        window.stack[window.stackTop] = new Variant(i);
        return true;
    }

    /**
     * Argument 0 picks a device by global number, or by name or address given as text. With no
     * argument the selection is cleared and 1 is pushed.
     */
    static boolean selectDevice(CtrlWin window)
    {
        MapDevice device = null;
        Vector vector = window.getArgs();
        Long index = CtrlWin.getLongAt(0, vector);
        String s = CtrlWin.getStringAt(0, vector);
        if(index == null && s == null)
        {
            window.device = null;
            window.stack[window.stackTop] = new Variant(1L);
            return true;
        }
        if(index != null)
        {
            int i = (int)index.longValue();
            if(maps != null)
            {
                int j = 0;
                for(int k = 0; k < maps.size(); k++)
                {
                    DeviceMap map = (DeviceMap) maps.get(k);
                    int l = j + map.devices.size();
                    // Example: with maps of 2 and 3 devices, index 3 fails 3 < 2 and sets j to 2,
                    // then passes 3 < 5 and takes device 1 of the second map. An out-of-range
                    // index selects nothing.
                    if(i >= 0 && i < l)
                    {
                        device = (MapDevice) map.devices.get(i - j);
                        window.device = device;
                        break;
                    }
                    j = l;
                }

            }
        } else if(s != null)
        {
            if(s.equals("dummydevone"))
            {
                // The dummy device is built once from its fixed file and then shared; it belongs
                // to no map.
                if(MapDevice.dummyDevice == null)
                {
                    XmlElement dummyDocument = XmlLoader.loadXml("@data/dummydevone.xml");
                    MapDevice.dummyDevice = new MapDevice("dummydevone", null, "@data/dummydevone.xml", dummyDocument, null, null);
                }
                device = MapDevice.dummyDevice;
            } else
            {
                char addressChars[] = new char[16];
                // When parseAddressToChars returns nonzero, the text is first looked up as an IP
                // address; a name lookup follows if that finds nothing.
                if(NetTextUtil.parseAddressToChars(addressChars, s) != 0)
                    device = MapDevice.findDeviceByIp(s);
                if(device == null)
                    device = MapDevice.findDevice(s);
            }
            if(device != null)
                window.device = device;
        }
        // A failed lookup keeps the window's previous device and pushes 0.
        if(device != null)
            window.stack[window.stackTop] = new Variant(1L);
        else
            window.stack[window.stackTop] = new Variant(0L);
        return true;
    }

}
