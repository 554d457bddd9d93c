/*
 * Holds one device of a device map: its device file's XML tree, settings read from that tree with
 * defaults, two name/value parameter lists, and script bindings loaded from a persist file. One
 * parameter list is mirrored into the file's params element; the other lives only in memory. The
 * static entry points each take a CtrlWin, read its arguments or its current device, and put one
 * result in the stack slot at stackTop. setDeviceData changes each cached field and its XML child
 * together, marks the device dirty, then writes the device file and saves the map's device list.
 * Application parameters live on a device with no map, created on first use from a fixed file.
 */
package com.fenrotia.webserver;

import java.util.Vector;

public final class MapDevice
{
    static MapDevice		current = null;
    /**
     * Created on the first getAppParam or setAppParam call and kept for the process. It has a null
     * map, type and devListEntry, so it has no bindings and cannot start polling.
     */
    static MapDevice		dummyDevice = null;

    String			name;
    String			devFile;

    XmlElement			config;

    /**
     * Null only for the application-parameter device. The constructor loads bindings only when
     * this is set, and setDeviceData builds file paths from map.name.
     */
    DeviceMap			map = null;
    /**
     * Set whenever the config tree changes. saveIfDirty clears it and writes the whole tree, so
     * several edits cost one file write.
     */
    boolean			dirty;
    /**
     * Element inside map.devicesDocument. Its tag string holds the name, devfile and type
     * attributes, so it is rebuilt as text whenever any of the three changes.
     */
    XmlElement			devListEntry;
    WebClient			devList = null;
    /**
     * Window running the type's poll script, set by startPolling.
     */
    CtrlWin                     ctrlWin = null;
    Device			deviceType = null;

    /**
     * Filled from the persist file "<map>/<name>.vbs". deleteDevice compares these lists by
     * identity with each window's vars.
     */
    LockedVector		bindings = new LockedVector (10, 2);

    /**
     * The three flags are parsed as long and cast to byte, so a file value of 300 is held as 44.
     * When their elements are absent they keep these initial values: 0, 0 and 1.
     */
    byte                        noSnmpPolling = 0;
    byte                        tcpipPollFlag = 0;
    byte                        tcpipAddress = 1;


// params, stored in the device file under <params>, and RAM-only params

    LockedVector		params; // of NamePair
    /**
     * Never written to the device file. setParam, removeParam and getParam choose between this
     * list and params with their RAM flag.
     */
    LockedVector		tempParams; //of NamePair


// convenience cache params (so we don't have to find them in the xml every time we want to use them)

    String			ip; // 1.1.1.1 if no IP in the device file
    /**
     * Each cached setting mirrors one child element of config and has a default when that element
     * is missing. Change the field and the element together, as setDeviceData does.
     */
    String			getCommunity;
    String			setCommunity;
    /**
     * Numeric settings are parsed with NetTextUtil.parseLong and narrowed to int, so values
     * outside the int range wrap.
     */
    int				pollInterval;
    int				retries; // number of retries for comm error
    int				timeout; // time to wait polling for a device (if it does not respond)
    String			notepad;


    int				snmpPort;
    int                         snmpVersion;
    int				secLevel;  
    int				authProtocol;
    int				privProtocol;
    String			contextName;
    String			userName;
    String			authPassword;
    String			privPassword;

    /**
     * Builds the device from an already loaded tree. Parameters come first, then the cached
     * settings, then the bindings. The tree's children vector is created if absent so later
     * appends cannot hit null.
     */
    public MapDevice (String name, DeviceMap map, String devFile, XmlElement fileTree, Device deviceType, XmlElement devListEntry)
    {
	this.name = name;
	this.map = map;
	this.devFile = devFile;
	this.config = fileTree;
	this.deviceType = deviceType;
	this.dirty = false;
	this.devListEntry = devListEntry;

	this.params = new LockedVector (12, 10);
	this.tempParams = new LockedVector (12, 10);

	XmlElement paramsNode;
	XmlElement paramNode;

	// Each child of params becomes one entry whose name is the tag and whose value is the text.
	// The save flag is false, so loading never rewrites the file.
	paramsNode = this.config.findChild ("params");
	if (paramsNode != null)
	{
	    if (paramsNode.children != null)
	    {
		int i;
		for (i=0; i<paramsNode.children.size(); i++)
		{
		    paramNode = (XmlElement)paramsNode.children.elementAt(i);

		    // Tags that differ only in case merge into one entry, because setParam matches names
		    // ignoring case; the last one read wins.
		    this.setParam (paramNode.tag, paramNode.text, false, false); // loaded from the file, so not saved back
		}
	    }
	}


	XmlElement node = this.config.findChild ("ip");
	if (node != null) this.ip = node.text; else this.ip = "1.1.1.1";

	node = this.config.findChild ("get");
	if (node != null) this.getCommunity = node.text; else this.getCommunity = "public";

	node = this.config.findChild ("set");
	if (node != null) this.setCommunity = node.text; else this.setCommunity = "private";



	node = this.config.findChild ("pollint");
	if (node != null) this.pollInterval = (int)NetTextUtil.parseLong (node.text); else this.pollInterval = 10;

	node = this.config.findChild ("retries");
	if (node != null) this.retries = (int)NetTextUtil.parseLong (node.text); else this.retries = 2;

	node = this.config.findChild ("timeout");
	if (node != null) this.timeout = (int)NetTextUtil.parseLong (node.text); else this.timeout = 3;




	node = this.config.findChild ("notepad");
	if (node != null) this.notepad = node.text; else this.notepad = "default notepad";


	node = this.config.findChild ("snmp_port");
	if (node != null) this.snmpPort = (int)NetTextUtil.parseLong (node.text); else this.snmpPort = 161;

	node = this.config.findChild ("snmp_version");
	if (node != null) this.snmpVersion = (int)NetTextUtil.parseLong (node.text); else this.snmpVersion = 0;

	node = this.config.findChild ("seclevel");
	if (node != null) this.secLevel = (int)NetTextUtil.parseLong (node.text); else this.secLevel = 3;

	node = this.config.findChild ("authprotocol");
	if (node != null) this.authProtocol = (int)NetTextUtil.parseLong (node.text); else this.authProtocol = 1;

	node = this.config.findChild ("privprotocol");
	if (node != null) this.privProtocol = (int)NetTextUtil.parseLong (node.text); else this.privProtocol = 1;

	node = this.config.findChild ("contextname");
	if (node != null) this.contextName = node.text; else this.contextName = "defaultv3context";

	node = this.config.findChild ("username");
	if (node != null) this.userName = node.text; else this.userName = "defaultv3user";

	node = this.config.findChild ("authpassword");
	if (node != null) this.authPassword = node.text; else this.authPassword = "defaultathpass";

	node = this.config.findChild ("privpassword");
	if (node != null) this.privPassword = node.text; else this.privPassword = "defaultprivpass";

	// These three set a value only when the element exists, so the field initializers act as the
	// defaults.
	node = this.config.findChild ("no_snmp_polling");
	if (node != null) this.noSnmpPolling = (byte)NetTextUtil.parseLong (node.text);

	node = this.config.findChild ("tcpip_poll_flag");
	if (node != null) this.tcpipPollFlag = (byte)NetTextUtil.parseLong (node.text);

	node = this.config.findChild ("tcpip_address");
	if (node != null) this.tcpipAddress = (byte)NetTextUtil.parseLong (node.text);




	// storeParam and setDeviceData append new elements straight onto config.children, so it must
	// exist before either runs.
	if (this.config.children == null) this.config.children = new Vector(20, 2);

	// Skipped for the application-parameter device, whose map is null.
	if (this.map != null) 
	    ServerConfig.loadPersist (this.bindings, "@data/maps/" + this.map.name + "/" + this.name + ".vbs");
    }



    /**
     * Scans every map in DeviceMap.maps order and returns the first match, or null when nothing
     * matches.
     */
    static MapDevice findDevice (String name)
    {
	DeviceMap map;
	MapDevice dev;
	int i, j;	

	for (i=0; i<DeviceMap.maps.size(); i++)
	{
	    map = (DeviceMap)DeviceMap.maps.elementAt(i);
	    for (j=0; j<map.devices.size(); j++)
	    {
		dev = (MapDevice)map.devices.elementAt(j);
		// A null name or "firstdevone" (exact case) returns the first non-null device of the first
		// map that has one. Any other name is compared ignoring case.
		if (name == null || name.equals ("firstdevone"))
		    if (dev != null)
			return dev;

		if (dev != null && dev.name.equalsIgnoreCase (name))
		    return dev;
	    }
	}
	return null;
    }


    /**
     * Linear scan of one list. Returns the value of the first entry whose name matches ignoring
     * case, or null when there is none.
     */
    private String getParam (String key, boolean RAM) // no loading from persist, get whatever in RAM
    {
	NamePair np;
	LockedVector theParams = this.params;

	if (RAM) 
	    theParams = this.tempParams;

	for (int i=0; i<theParams.size(); i++)
	{
	    np = (NamePair)theParams.elementAt(i);

	    if (np.name != null && np.name.equalsIgnoreCase (key))
		return np.value;
	}
	return null;
   }


    /**
     * Clears the flag before writing the whole config tree to devFile, so back-to-back calls write
     * at most once.
     */
    private void saveIfDirty()
    {
	if (this.dirty)
	{
	    this.dirty = false;
            XmlLoader.saveXml (this.config, this.devFile);
	}
    }


    /**
     * Changes only the in-memory tree. It creates the params element and the key's element if
     * needed, then sets the text; callers set dirty and save.
     */
    private void storeParam (String key, String value)
    { 
        XmlElement paramsNode = this.config.findChild ("params");
        if (paramsNode == null)
        {
            Vector v = this.config.children;
            paramsNode = new XmlElement ("params");
            v.add (paramsNode);
        }

        if (paramsNode.children == null)
            paramsNode.children = new Vector(10, 12);

        XmlElement node = paramsNode.findChild (key);
        if (node == null)
        {
            Vector v = paramsNode.children;
            node = new XmlElement (key);
            v.add (node);
        }

        node.text = value;
    }


    /**
     * The device's own window runs its type's poll script on the device.
     */
    final void startPolling ()
    {
        // deviceType must be non-null here. The window's device is set only after openWindow
        // returns a non-null window.
        ctrlWin = CtrlWin.openWindow (deviceType.pollScript, null, null, null, null, null, null, false, 0, null);
        if (ctrlWin != null)
            ctrlWin.device = this;
    }

    /**
     * Puts a 22-element list into the result slot, in the same order that setDeviceData reads
     * slots 0 to 21. A null map is reported as "main" and a null type as "gen". With no device the
     * result is null. Always returns true.
     */
    static boolean buildRecord (CtrlWin ctrlWin)
    {
        if (ctrlWin.device == null)
            ctrlWin.stack[ctrlWin.stackTop] = null;
        else
        {
            Variant ret = new Variant();

            ret.children = new Vector(10, 1);

            Variant var = new Variant(ctrlWin.device.name);
            ret.children.add (var);

            if (ctrlWin.device.map != null)
            {
                var = new Variant(ctrlWin.device.map.name);
                ret.children.add (var);
            }
            else
            {
                var = new Variant("main");
                ret.children.add (var);
            }

            if (ctrlWin.device.deviceType != null)
            {
                var = new Variant(ctrlWin.device.deviceType.name);
                ret.children.add (var);
            }
            else
            {
                var = new Variant("gen");
                ret.children.add (var);
            }


            var = new Variant(ctrlWin.device.ip);
            ret.children.add (var);

            var = new Variant(ctrlWin.device.pollInterval);
            ret.children.add (var);

            var = new Variant(ctrlWin.device.retries);
            ret.children.add (var);

            var = new Variant(ctrlWin.device.timeout);
            ret.children.add (var);

            var = new Variant(ctrlWin.device.notepad);
            ret.children.add (var);

            var = new Variant(ctrlWin.device.snmpPort);
            ret.children.add (var);

            var = new Variant(ctrlWin.device.snmpVersion);
            ret.children.add (var);

            var = new Variant(ctrlWin.device.secLevel);
            ret.children.add (var);

            var = new Variant(ctrlWin.device.authProtocol);
            ret.children.add (var);

            var = new Variant(ctrlWin.device.privProtocol);
            ret.children.add (var);

            var = new Variant(ctrlWin.device.contextName);
            ret.children.add (var);

            var = new Variant(ctrlWin.device.userName);
            ret.children.add (var);

            var = new Variant(ctrlWin.device.authPassword);
            ret.children.add (var);

            var = new Variant(ctrlWin.device.privPassword);
            ret.children.add (var);

            var = new Variant(ctrlWin.device.noSnmpPolling);
            ret.children.add (var);

            var = new Variant(ctrlWin.device.tcpipPollFlag);
            ret.children.add (var);

            var = new Variant(ctrlWin.device.tcpipAddress);
            ret.children.add (var);

            var = new Variant(ctrlWin.device.getCommunity);
            ret.children.add (var);

            var = new Variant(ctrlWin.device.setCommunity);
            ret.children.add (var);

            ctrlWin.stack[ctrlWin.stackTop] = ret;
        }

        return true;
    }


    /**
     * Returns true when a new entry was appended and false when an existing entry (matched
     * ignoring case) was overwritten. Only a non-RAM change with savePermanent set reaches the
     * file, and each such change writes the whole device file at once.
     */
    private boolean setParam (String key, String value, boolean savePermanent, boolean RAM)
    {
	NamePair np;
	LockedVector theParams = this.params;
	if (RAM) 
	    theParams = this.tempParams;

// if already there, set the value or modify it
	for (int i=0; i<theParams.size(); i++)
	{
	    np = (NamePair)theParams.elementAt(i);

	    if (np.name != null && np.name.equalsIgnoreCase (key))
	    {
		np.value = value;
		// The same save rule as for a new key, applied to an update in place.
		if (savePermanent && ! RAM)
		{
		    this.storeParam (key, value);
		    this.dirty = true;
		    this.saveIfDirty();
		}
		return false;
	    }
	}

	// New entries go at the end, so getParam's first match is the oldest entry with that name.
	theParams.add (new NamePair (key, value));

	if (savePermanent && ! RAM) // only non-RAM params are saved to the device file
	{
	    this.storeParam (key, value);
	    this.dirty = true;
	    this.saveIfDirty();
	}

	return true;
    }


    /**
     * A key ending in '*' removes every entry whose name starts with the rest of the key, ignoring
     * case. For example "alarm*" removes "Alarm1" and "alarmX", and "*" alone removes everything
     * because zero characters always match. The key must be non-empty, since its last character is
     * read. Returns whether anything was removed from the list.
     */
    private boolean removeParam (String key, boolean savePermanent, boolean RAM)
    {
	boolean found = false;
	boolean wild = false;
	int wildLength;
	NamePair np;
	LockedVector theParams = this.params;
	if (RAM) theParams = this.tempParams;


	if (key.charAt (key.length()-1) == '*')
	    wild = true;

	wildLength = key.length()-1;
	for (int i=0; i<theParams.size(); i++)
	{
	    np = (NamePair)theParams.elementAt(i);

	    if (np != null && np.name != null && ((! wild && np.name.equalsIgnoreCase (key)) || (wild && np.name.regionMatches (true, 0, key, 0, wildLength))))
	    {
		// After removing at i, the next entry moves into slot i.
		theParams.removeAt (i);

		if (! wild) 
		{
		    found = true;
		    break;
		}
		else
		{
		    // Steps back so the entry that moved into slot i is tested too. A non-wildcard key
		    // stops at its first match.
		    i--; // retry in the case of wildcard only
		    found = true;
		}
	    }

	}

// only modify the persistent param table if asked and not a RAM only param
	if (found && ((savePermanent) && ! RAM))
	{
	    // Without a wildcard the file copy is matched by its tag with equals, so case must agree.
	    // A wildcard uses the same case-insensitive prefix test as the list.
	    XmlElement paramsNode = this.config.findChild ("params");
	    // a wildcard key removes the file copies of all the params it matches; a param set
	    // without saving has no params node
	    for (int i = (paramsNode == null || paramsNode.children == null) ? -1 : paramsNode.children.size() - 1; i >= 0; i--)
	    {
		XmlElement paramNode = (XmlElement) paramsNode.children.elementAt (i);
		if ((! wild && paramNode.tag.equals (key)) || (wild && paramNode.tag.regionMatches (true, 0, key, 0, wildLength)))
		{
		    paramsNode.children.remove (i);
		    this.dirty = true;
		}
	    }
	    // Writes only if at least one file element was removed, because dirty is set only then.
	    this.saveIfDirty();
	}

	return found;
    }



    /**
     * Compares each device's ip string ignoring case and returns the first match across all maps,
     * or null. Addresses are compared as text, not as parsed addresses.
     */
    static MapDevice findDeviceByIp (String ip)
   {
	DeviceMap map;
	MapDevice dev;
	int i, j;	

	for (i=0; i<DeviceMap.maps.size(); i++)
	{
	    map = (DeviceMap)DeviceMap.maps.elementAt(i);
	    for (j=0; j<map.devices.size(); j++)
	    {
		dev = (MapDevice)map.devices.elementAt(j);
		if (dev != null && dev.ip.equalsIgnoreCase (ip))
		    return dev;
	    }
	}
	return null;
    }





    /**
     * The argument is the name of a VariableList whose slots follow buildRecord's order from 0 to 21.
     * A null slot leaves that setting unchanged. Name, map and type changes are skipped for
     * "dummydevone". The file path, tags and device list are all rebuilt from the new values.
     */
    static boolean setDeviceData (CtrlWin ctrlWin)
    {
	boolean ret;

	String errMsg = "setDeviceData: ";
	String fileName;
	String name;
	String newName;


	VariableList record;
 DeviceMap newMap = null;


	// Argument 0 is the name of a variable holding the record, not the record itself.
	String recordName = ctrlWin.getArg(0); 
	record = ctrlWin.getVarArray (recordName, false); // wontReverseLookup

        // Needs a current device, a name and a list. Without them the result of runtimeError is
        // returned.
        if (ctrlWin.device != null && recordName != null && record != null) // need a devOne to work on
        {

        // The "dummydevone" test is exact-case. For that name slots 0 to 2 are ignored, but the
        // other slots still apply.
        newName = CtrlWin.getVarString (record, 0); 
        // the dummydevone keeps its name, map and type
        if (newName == null || !newName.equals ("dummydevone"))
        {

        // The path is built from the current map; ctrlWin.device.map must be non-null. Example:
        // map "main" and name "router1" give "@data/maps/main/router1.xml".
        if (newName != null)
            fileName = "@data/maps/" + ctrlWin.device.map.name + "/" + newName + ".xml";
        else
            fileName = "@data/maps/" + ctrlWin.device.map.name + "/" + ctrlWin.device.name + ".xml";

    // A rename happens only when the name differs ignoring case, so changing only the case of a
    // name does nothing.
    if (newName != null && !newName.equalsIgnoreCase (ctrlWin.device.name))
       {
           // isValidName returns 0 for a name it rejects.
           if (NetTextUtil.isValidName (newName) == 0)
               return ctrlWin.runtimeError (errMsg + "bad device name [" + newName + "]");
           // another device of the map has that name and file
           for (int i = 0; i < ctrlWin.device.map.devices.size(); i++)
               if (((MapDevice) ctrlWin.device.map.devices.get (i)).name.equalsIgnoreCase (newName))
                   return ctrlWin.runtimeError (errMsg + "device [" + newName + "] already exists");

           // The old file is deleted now, but the new one is written only by saveIfDirty at the
           // end. Both the device file's root tag and the devlist entry tag are rebuilt with the
           // new name.
           ctrlWin.device.name = newName;
           ctrlWin.device.config.tag = "devone name=\"" + newName + "\""; // update the device file record name too
           ctrlWin.device.devListEntry.tag = "devone name=\"" + newName + "\" devfile=\"" + fileName + "\" type=\"" + ctrlWin.device.deviceType.name + "\"";        // and the devlist entry

           FileUtil.deleteFile (ctrlWin.device.devFile);
           ctrlWin.device.devFile = fileName;
           ctrlWin.device.dirty = true; // the dev rec needs saving
           ctrlWin.device.map.pendingSave = true; // and the devlist of the map too
       }


// name of the device has not changed but maybe the map has changed 

       newName = ctrlWin.device.name;
       name = newName;

       newName = CtrlWin.getVarString (record, 1); 
	    // findMap both checks that the map exists and sets newMap. The file path moves to the new
	    // map's folder only when that map exists.
	    if (newName != null &&  (newMap = DeviceMap.findMap (newName)) != null)
	    {
		fileName = "@data/maps/" + newName + "/" + name + ".xml";
	    }
	    else
		fileName = "@data/maps/" + ctrlWin.device.map.name + "/" + name + ".xml";

	    // Moves the device only when the name differs ignoring case from the current map's and
	    // resolves to a different map object. An unknown map name is an error.
	    if  (newName != null && !newName.equalsIgnoreCase (ctrlWin.device.map.name)
		&& ctrlWin.device.map != newMap)
	    {
		if (newMap == null)
		    return ctrlWin.runtimeError (errMsg + "map [" + newName + "] does not exist");

		// The old map is saved here because device.map changes below, and the final save in this
		// method covers only the map the device ends up in.
		ctrlWin.device.map.devices.remove (ctrlWin.device); // move it to the new map
		ctrlWin.device.map.devicesDocument.children.remove (ctrlWin.device.devListEntry); 
		ctrlWin.device.map.pendingSave = true;
		ctrlWin.device.map.save(); // save the one we are leaving
		    
		newMap.devices.add (ctrlWin.device);  

/* to switch maps, we need the entry record thing and name and type */
                String entry = "devone name=\"" + name + "\"  devfile=\"" + fileName + "\" type=\"" + ctrlWin.device.deviceType.name + "\"";
		// A new devlist element is created for the new map, because the old one was removed from
		// the old map's document.
		ctrlWin.device.devListEntry = new XmlElement (entry);
		newMap.devicesDocument.children.add (ctrlWin.device.devListEntry);

		// The old file is deleted; the same content is written to the new path by the final
		// saveIfDirty.
		FileUtil.deleteFile (ctrlWin.device.devFile);
	       
		ctrlWin.device.devFile = fileName;	
		ctrlWin.device.dirty = true; // the dev rec needs saving
		ctrlWin.device.map = newMap;

		ctrlWin.device.map.pendingSave = true; // and the devlist of the new map too
	    }

       
	// A type change keeps the name and file. Only the devlist entry tag is rebuilt, and the new
	// type must be known to Device.findDevice.
	newName = CtrlWin.getVarString (record, 2);    // device type name
	if (newName != null && !newName.equalsIgnoreCase (ctrlWin.device.deviceType.name))
	{
	  Device newDev = Device.findDevice (newName);
	  if (newDev == null)
	      return ctrlWin.runtimeError (errMsg + "device [" + newName + "] does not exist");

	  ctrlWin.device.deviceType = newDev; // move it to the new device type
	  String entry = "devone name=\"" + name + "\"  devfile=\"" + fileName + "\" type=\"" + newName + "\"";
	  ctrlWin.device.devListEntry.tag = entry;
	  ctrlWin.device.map.pendingSave = true;
	}
        }

        
        // A changed address must parse as an address: parseAddressToChars returns 0 when it fails,
        // and then the method stops with an error.
        String ip = CtrlWin.getVarString (record, 3);	// ip string
        if (ip != null)
        {
            if (!ip.equals (ctrlWin.device.ip))
            {
                char[] ipStr = new char[16]; // max ipv4 length
                int ipLen = NetTextUtil.parseAddressToChars (ipStr, ip);
                if (ipLen == 0)
                    return ctrlWin.runtimeError (errMsg + "bad IP Address=" + ip);

                ctrlWin.device.ip = ip;
                XmlElement node = ctrlWin.device.config.findChild ("ip");
                if (node == null)
                {
                    Vector v = ctrlWin.device.config.children;
                    node = new XmlElement ("ip");
                    v.add (node);
                }
                node.text = ip;
                ctrlWin.device.dirty = true;
            }
        }


	// Numeric slots are read as long arrays and only element 0 is used. The field gets the value
	// narrowed to int, while the XML text gets the full decimal long.
	long [] longArray = CtrlWin.getLongArrayVar (record, 4);	// pollInt
	if (longArray != null)
	{if (longArray[0] != ctrlWin.device.pollInterval)
	    {
	    ctrlWin.device.pollInterval = (int)longArray[0];
            XmlElement node = ctrlWin.device.config.findChild ("pollint");
            if (node == null)
            {
                Vector v = ctrlWin.device.config.children;
                node = new XmlElement ("pollint");
                v.add (node);
            }
            node.text = "" + longArray[0];
	    ctrlWin.device.dirty = true;
	}	}


	longArray = CtrlWin.getLongArrayVar (record, 5);	// retries
	if (longArray != null)
	{
	    if (longArray[0] != ctrlWin.device.retries)
	    {
	        ctrlWin.device.retries = (int)longArray[0];
                XmlElement node = ctrlWin.device.config.findChild ("retries");
                if (node == null)
                {
                    Vector v = ctrlWin.device.config.children;
                    node = new XmlElement ("retries");
                    v.add (node);
                }
                node.text = "" + longArray[0];
                ctrlWin.device.dirty = true;
            }
	}


	longArray = CtrlWin.getLongArrayVar (record, 6);	// timeout
	if (longArray != null)
	{
	    if (longArray[0] != ctrlWin.device.timeout)
	    {
	        ctrlWin.device.timeout = (int)longArray[0];
                XmlElement node = ctrlWin.device.config.findChild ("timeout");
                if (node == null)
                {
                    Vector v = ctrlWin.device.config.children;
                    node = new XmlElement ("timeout");
                    v.add (node);
                }
                node.text = "" + longArray[0];
            ctrlWin.device.dirty = true;
	}	}




	
	// Strings are compared with equals, so a change of case alone is stored.
	newName = CtrlWin.getVarString (record, 7);	// notepad String
	if (newName != null && !newName.equals (ctrlWin.device.notepad))
	{
	ctrlWin.device.notepad = newName;
          XmlElement node = ctrlWin.device.config.findChild ("notepad");
          if (node == null)
          {
                    Vector v = ctrlWin.device.config.children;
                    node = new XmlElement ("notepad");
                    v.add (node);
          }
          node.text = newName;
	  ctrlWin.device.dirty = true;
	}

        
	longArray = CtrlWin.getLongArrayVar (record, 8);	// snmp port
	if (longArray != null)
	{
	    if (longArray[0] != ctrlWin.device.snmpPort)
	    {
	        ctrlWin.device.snmpPort = (int)longArray[0];
                XmlElement node = ctrlWin.device.config.findChild ("snmp_port");
                if (node == null)
                {
                    Vector v = ctrlWin.device.config.children;
                    node = new XmlElement ("snmp_port");
                    v.add (node);
                }
                node.text = "" + longArray[0];
            ctrlWin.device.dirty = true;
	}	}


	longArray = CtrlWin.getLongArrayVar (record, 9);	// snmp version
	if (longArray != null)
	{
	    if (longArray[0] != ctrlWin.device.snmpVersion)
	    {
	        ctrlWin.device.snmpVersion = (int)longArray[0];
                XmlElement node = ctrlWin.device.config.findChild ("snmp_version");
                if (node == null)
                {
                    Vector v = ctrlWin.device.config.children;
                    node = new XmlElement ("snmp_version");
                    v.add (node);
                }
                node.text = "" + longArray[0];
	    ctrlWin.device.dirty = true;
	}	}



	longArray = CtrlWin.getLongArrayVar (record, 10);	// snmp sec level
	if (longArray != null)
	{
	    if (longArray[0] != ctrlWin.device.secLevel)
	    {
	        ctrlWin.device.secLevel = (int)longArray[0];

                XmlElement node = ctrlWin.device.config.findChild ("seclevel");
                if (node == null)
                {
                        Vector v = ctrlWin.device.config.children;
                        node = new XmlElement ("seclevel");
                        v.add (node);
                }
                node.text = "" + longArray[0];
	    ctrlWin.device.dirty = true;
	}	}



	longArray = CtrlWin.getLongArrayVar (record, 11);	// snmp auth protocol
	if (longArray != null)
	{
	    if (longArray[0] != ctrlWin.device.authProtocol)
	    {
	        ctrlWin.device.authProtocol = (int)longArray[0];


                XmlElement node = ctrlWin.device.config.findChild ("authprotocol");
                if (node == null)
                {
                        Vector v = ctrlWin.device.config.children;
                        node = new XmlElement ("authprotocol");
                        v.add (node);
                }
                node.text = "" + longArray[0];
	    ctrlWin.device.dirty = true;
	}	}


	longArray = CtrlWin.getLongArrayVar (record, 12);	// snmp priv protocol
	if (longArray != null)
	{
	    if (longArray[0] != ctrlWin.device.privProtocol)
	    {
	        ctrlWin.device.privProtocol = (int)longArray[0];


                XmlElement node = ctrlWin.device.config.findChild ("privprotocol");
                if (node == null)
                {
                        Vector v = ctrlWin.device.config.children;
                        node = new XmlElement ("privprotocol");
                        v.add (node);
                }
                node.text = "" + longArray[0];
	    ctrlWin.device.dirty = true;
	}	}



	newName = CtrlWin.getVarString (record, 13);	// context name
	if (newName != null && !newName.equals (ctrlWin.device.contextName))
	{
	    ctrlWin.device.contextName = newName;
	    XmlElement node = ctrlWin.device.config.findChild ("contextname");
	    if (node == null)
	    {
	        Vector v = ctrlWin.device.config.children;
	        node = new XmlElement ("contextname");
	        v.add (node);
	    }
	node.text = newName;
	ctrlWin.device.dirty = true;
	}


	newName = CtrlWin.getVarString (record, 14);  	// user name
	// Unlike the other string slots, the user name is compared ignoring case, so a change of case
	// alone is not stored.
	if (newName != null && !newName.equalsIgnoreCase (ctrlWin.device.userName))
	{
	    ctrlWin.device.userName = newName;
	    XmlElement node = ctrlWin.device.config.findChild ("username");
	    if (node == null)
	    {
	        Vector v = ctrlWin.device.config.children;
	        node = new XmlElement ("username");
	        v.add (node);
	    }
	node.text = newName;
	ctrlWin.device.dirty = true;
	}


	newName = CtrlWin.getVarString (record, 15);  	// auth password
	if (newName != null && !newName.equals (ctrlWin.device.authPassword))
	{
	    ctrlWin.device.authPassword = newName;
	    XmlElement node = ctrlWin.device.config.findChild ("authpassword");
	    if (node == null)
	    {
	        Vector v = ctrlWin.device.config.children;
	        node = new XmlElement ("authpassword");
	        v.add (node);
	    }
	node.text = newName;
	ctrlWin.device.dirty = true;
	}


	newName = CtrlWin.getVarString (record, 16);  	// priv password
	if (newName != null && !newName.equals (ctrlWin.device.privPassword))
	{
	    ctrlWin.device.privPassword = newName;
	    XmlElement node = ctrlWin.device.config.findChild ("privpassword");
	    if (node == null)
	    {
	        Vector v = ctrlWin.device.config.children;
	        node = new XmlElement ("privpassword");
	        v.add (node);
	    }
	node.text = newName;
            ctrlWin.device.dirty = true;
	}




	// The byte flags are compared before the cast. For example, 256 differs from 0, so the field
	// becomes (byte)256, which is 0, while the XML stores "256".
	longArray = CtrlWin.getLongArrayVar (record, 17);	// no snmp polling flag
	if (longArray != null)
	{
	    if (longArray[0] != ctrlWin.device.noSnmpPolling)
	    {
	        ctrlWin.device.noSnmpPolling = (byte)longArray[0];
                XmlElement node = ctrlWin.device.config.findChild ("no_snmp_polling");
                if (node == null)
                {
                    Vector v = ctrlWin.device.config.children;
                    node = new XmlElement ("no_snmp_polling");
                    v.add (node);
                }
                node.text = "" + longArray[0];
	        ctrlWin.device.dirty = true;
	}	}



	longArray = CtrlWin.getLongArrayVar (record, 18);	// tcpip polling flag
	if (longArray != null)
	{
	    if (longArray[0] != ctrlWin.device.tcpipPollFlag)
	    {
	        ctrlWin.device.tcpipPollFlag = (byte)longArray[0];
                XmlElement node = ctrlWin.device.config.findChild ("tcpip_poll_flag");
                if (node == null)
                {
                    Vector v = ctrlWin.device.config.children;
                    node = new XmlElement ("tcpip_poll_flag");
                    v.add (node);
                }
                node.text = "" + longArray[0];
	        ctrlWin.device.dirty = true;
	}	}


	longArray = CtrlWin.getLongArrayVar (record, 19);	// tcpip address conversion flag
	if (longArray != null)
	{
	    if (longArray[0] != ctrlWin.device.tcpipAddress)
	    {
	        ctrlWin.device.tcpipAddress = (byte)longArray[0];
                XmlElement node = ctrlWin.device.config.findChild ("tcpip_address");
                if (node == null)
                {
                    Vector v = ctrlWin.device.config.children;
                    node = new XmlElement ("tcpip_address");
                    v.add (node);
                }
                node.text = "" + longArray[0];
	        ctrlWin.device.dirty = true;
	}	}



	newName = CtrlWin.getVarString (record, 20);   	// SNMP get community name
	if (newName != null && !newName.equals (ctrlWin.device.getCommunity))
	{
	      ctrlWin.device.getCommunity = newName;
          XmlElement node = ctrlWin.device.config.findChild ("get");
          if (node == null)
          {
                    Vector v = ctrlWin.device.config.children;
                    node = new XmlElement ("get");
                    v.add (node);
          }
	      node.text = newName;
	      ctrlWin.device.dirty = true;


	}


	newName = CtrlWin.getVarString (record, 21);   	// SNMP set community name
	if (newName != null && !newName.equals (ctrlWin.device.setCommunity))
	{
	      ctrlWin.device.setCommunity = newName;
          XmlElement node = ctrlWin.device.config.findChild ("set");
          if (node == null)
          {
                    Vector v = ctrlWin.device.config.children;
                    node = new XmlElement ("set");
                    v.add (node);
          }
	      node.text = newName;
	      ctrlWin.device.dirty = true;
	}




     // One write of the device file covers every change above. The map's devlist is saved whenever
     // the device has a map, whether or not anything changed.
     ctrlWin.device.saveIfDirty();
       if (ctrlWin.device.map != null)
    ctrlWin.device.map.save(); // if name, map, or type changed, update the devlist for map that was changed

      // Success means only that the record was read. This method never writes the result slot.
      ret = true;
        }
        else
            ret = ctrlWin.runtimeError (errMsg + " or bad params");

    return ret;
    }


    /**
     * Returns 1 in the result only when the name is free, is valid, and both the map and the type
     * exist. Otherwise it returns 0 and creates nothing. The new record starts empty and is then
     * filled from the same VariableList by setDeviceData.
     */
    static boolean addDevice (CtrlWin ctrlWin)
    {
	String devName;
	String mapName;
	String deviceType;

	VariableList record = ctrlWin.getVarArray (ctrlWin.getArg(0), false); // will not reverse lookup

        devName = CtrlWin.getVarString (record, 0); 
    	mapName = CtrlWin.getVarString (record, 1);
	deviceType = CtrlWin.getVarString (record, 2);

	// the name must not be in use by another device and must be a valid name
        if (devName != null && findDevice (devName) == null && NetTextUtil.isValidName (devName) != 0 && mapName != null)
	{
	    DeviceMap map = DeviceMap.findMap (mapName);
	    if (map != null && deviceType != null)
	    {
		Device type = Device.findDevice (deviceType);
		if (type != null)
		{
		    // Example: map "main" and device "sw2" give "@data/maps/main/sw2.xml".
		    String fileName = "@data/maps/" + mapName + "/" + devName + ".xml"; // put it in the related map record area

		    String entry = "devone name=\"" + devName + "\"  devfile=\"" + fileName + "\" type=\"" + deviceType + "\"";

		    // A map with no devlist gets a one-entry devlist written to its own devlist file, and
		    // that file is then reloaded.
		    if (map.devicesDocument == null) // some system files like this one might get corrupted
		    {
			System.out.println ("file " + map.mapFile + " is not there? corrupted?, adding generic one");
			ServerLog.log ("server", "file " + map.mapFile + " is not there? corrupted?, adding generic one", 1);
			// Writes a fixed devlist document to map.mapFile and reloads it, so the new entry is
			// added to a non-null document.
			FileUtil.writeLine (map.mapFile, "<?xml version=\"1.0\"?>\n<devlist>\n<devone name=\"ozonudev\"  devfile=\"@data/maps/main/ozonudev.xml\" type=\"OZONU\">\n</devone>\n</devlist>\n");
			map.devicesDocument = XmlLoader.loadXml (map.mapFile);
		    }

		    if (map.devicesDocument.children == null) map.devicesDocument.children = new Vector(20, 2);
		    XmlElement entryNode = new XmlElement (entry);
		    map.devicesDocument.children.add (entryNode);

		    map.pendingSave = true;

		    entry = "devone name=\"" + devName + "\"";
		    // The device tree holds only its root tag, so the constructor applies every default
		    // and finds no parameters.
		    XmlElement devRec = new XmlElement (entry);

		    // The map is non-null, so the constructor also tries to load bindings from
		    // "<map>/<name>.vbs".
		    MapDevice newDevice = new MapDevice (devName, map, fileName, devRec, type, entryNode);
		    // Marked dirty so the final saveIfDirty in setDeviceData writes the new file even if
		    // no slot differs from the defaults.
		    newDevice.dirty = true;
		    map.devices.add (newDevice);
		    // Polling starts before setDeviceData copies the record's values, so the poll script
		    // first sees the defaults.
		    newDevice.startPolling ();

		    System.out.println ("addDevice: adding devone=[" + devName + "] to map=[" + map.name + "],devfile=[" + fileName + "]");

		    boolean retVal;
		    MapDevice savedDevOne = ctrlWin.device;

		    ctrlWin.device = newDevice; // setDeviceData works on ctrlWin.device
		    // Slots 0 to 2 equal the values just used, so no rename, move or type change happens;
		    // only settings slots 3 to 21 take effect.
		    retVal = setDeviceData (ctrlWin);

		    // When the window had no device before, it keeps the new device afterwards.
		    if (savedDevOne != null)
		    {
			ctrlWin.device = savedDevOne;
		    }

		    CtrlWin.sendClick ("@devices/devlist.scr", 104, null); // tell the clients to reload the devlist.scr UI

		    // The result is 1 even if setDeviceData failed. In that case the device is already
		    // added and its failure value is what this method returns.
		    ctrlWin.stack[ctrlWin.stackTop] = new Variant (1L);
		    return retVal;
		}
	    }
	}

	ctrlWin.stack[ctrlWin.stackTop] = new Variant (0L);
	return true;
    }


    /**
     * The name goes through findDevice, so matching ignores case, and "firstdevone" deletes the
     * first device found. The result is 1 when a device was removed and 0 when none matched.
     */
    static boolean deleteDevice (CtrlWin ctrlWin)
    {
	MapDevice dev;
	String deviceNamePattern;
	boolean found = false;
	Variant ret;
	Vector vx = ctrlWin.getArgs();


	deviceNamePattern = CtrlWin.getStringAt (0, vx);	// device name
	if (deviceNamePattern == null) 
	    return ctrlWin.runtimeError ("deleteDevice: bad parameter");

	if ((dev = findDevice (deviceNamePattern)) != null)
	{

/* remove the device from the device list of its map */

	    dev.map.devices.remove (dev);


/* remove the devOne from client window sessions and the scratch table */

	 int ix;
	 int bix, ll;
	 WebClient client;
	 CtrlWin win;

	// Index -1 stands for the scratch table; indices 0 and up walk each client's windows.
	for (ix=-1; ix<WebClient.clients.size(); ix++)
	{
	    LockedVector windowVector;

	    if (ix == -1)
	        windowVector = ServerConfig.scratchTable;
	    else
	    {
		client = (WebClient)WebClient.clients.elementAt(ix);
	    	if (client == null) continue;
		windowVector = client.windows;

	    }




	for (ll=0; ll<windowVector.size(); ll++)
	{
	    win = (CtrlWin)windowVector.elementAt (ll);
	    if (win == null) continue;

	    // A window bound to this device loses the device. Any of its vars that is one of the
	    // device's binding lists, compared by identity, is set to null. The window is then closed
	    // unless its script name ends with the polling script path.
	    if (win.device == dev)
	    {
		win.device = null;

		for (bix=0; bix<dev.bindings.size(); bix++)
		{
		    VariableList x = (VariableList)dev.bindings.elementAt(bix);
		    for (int v=0; v<win.vars.length; v++)
		    {
			if (x == win.vars[v])
			{
			    win.vars[v] = null;
			}
		    }
		}


		if (!win.scriptName.endsWith ("@devices/pollingscript.scr")) // keep the polling script window open
		    CtrlWin.closeWindow (win);
	    }
	}
	}


	    // The device file, the devlist entry and the map's devlist file are updated in that order.
	    FileUtil.deleteFile (dev.devFile);
	    dev.map.devicesDocument.children.remove (dev.devListEntry); // remove the entry for devOne from the devlist
	    dev.map.pendingSave = true;
	    dev.map.save(); // tell the devlist.xml to save, it was modified


	  CtrlWin.sendClick ("@devices/devlist.scr", 104, null); // tell the clients to reload the devlist.scr UI

	    found = true;
	}

	if (found) 
	    ret = new Variant (1L); // deleted OK
	else
	    ret = new Variant (0L); // could not delete - no result

	ctrlWin.stack[ctrlWin.stackTop] = ret;
	return true;
    }


    /**
     * Argument 0 is the key; a nonzero argument 1 reads the memory-only list. The result is a
     * single value, a flat name/value list, or null.
     */
    static boolean getDeviceParam (CtrlWin ctrlWin)
    {
	boolean retVal = true;

	Vector vx = ctrlWin.getArgs();

	String paramKey = CtrlWin.getStringAt (0, vx);	// key name
	Long temp_L = CtrlWin.getLongAt (1, vx); // nonzero for a RAM-only param


	if (ctrlWin.device == null || paramKey == null)  // can not be doing anything, need a devOne
	    return ctrlWin.runtimeError ("getDeviceParam: no devOne or bad params");


	String value;

	boolean talkToRAM = false;

	if (temp_L != null && temp_L.intValue() != 0)
	    talkToRAM = true;


// if paramKey ends with a '*', make a variant array of name-values and do that kind of pair/return

	if (paramKey.endsWith ("*"))
	{
	    Variant nameValues = new Variant();
	    nameValues.children = new Vector(7, 1); 
	    NamePair np;


	    String trimmedKey = paramKey.substring (0, paramKey.length()-1);
	    LockedVector sourceVector = ctrlWin.device.params;
	    if (talkToRAM) sourceVector = ctrlWin.device.tempParams;


	    for (int i=0; i<sourceVector.size(); i++)
	    {
		np = (NamePair)sourceVector.elementAt(i);
		if (np.name != null && np.name.startsWith (trimmedKey))
		{
		    nameValues.children.add (new Variant (np.name));
		    nameValues.children.add (new Variant (np.value));
		}
	    }

	    // An empty match gives null rather than an empty list.
	    if (nameValues.children.size() == 0)
		ctrlWin.stack[ctrlWin.stackTop] = null;
	    else
		ctrlWin.stack[ctrlWin.stackTop] = nameValues;
	    return true;
	}

// otherwise single paramKey, return just that single value	

	value = ctrlWin.device.getParam (paramKey, talkToRAM);

	if (value == null) 
	{
	    ctrlWin.stack[ctrlWin.stackTop] = null; 
	}
	else 
	{
	    ctrlWin.stack[ctrlWin.stackTop] = new Variant (value);
	}


    return retVal;
    }


    /**
     * Arguments are key, value, RAM flag and save flag. Saving defaults to on when argument 3 is
     * missing, and a RAM parameter is never saved. This method does not write the result slot.
     */
    static boolean setDeviceParam (CtrlWin ctrlWin)
    {
	boolean retVal = true;

	Vector vx = ctrlWin.getArgs();

	String paramKey = CtrlWin.getStringAt (0, vx);	// key name
	String value = CtrlWin.getStringAt (1, vx); 	// value name

	Long temp_L = CtrlWin.getLongAt(2, vx); // nonzero for a RAM-only param
	Long save_L = CtrlWin.getLongAt(3, vx); // zero to not save to the device file

	if (ctrlWin.device == null ||
	    paramKey == null ||
	    value == null)  // can not be doing anything, need a devOne with a key/value pair
	    return ctrlWin.runtimeError ("setDeviceParam: no devOne or bad params");

	boolean talkToRAM = false;
	if (temp_L != null && temp_L.intValue() != 0)
	    talkToRAM = true;

	boolean meantSave = true; // default to always save
	if (save_L != null && save_L.intValue() == 0)
	    meantSave = false;


	// A value equal to "DELETE" in any case removes the key, so that word cannot be stored as a
	// value. A key ending in '*' then removes by prefix.
	if (value.equalsIgnoreCase ("DELETE"))
	    ctrlWin.device.removeParam (paramKey, meantSave, talkToRAM);
	else
	    ctrlWin.device.setParam (paramKey, value, meantSave, talkToRAM);


    return retVal;
    }


    /**
     * Reads the application-parameter device. A trailing '*' is not special here, so the key is
     * looked up literally, ignoring case.
     */
    static boolean getAppParam (CtrlWin ctrlWin)
    {
	boolean retVal = true;

	Vector vx = ctrlWin.getArgs();

	String paramKey = CtrlWin.getStringAt (0, vx);	// key name
	Long temp_L = CtrlWin.getLongAt (1, vx); // nonzero for a RAM-only param


	if (dummyDevice == null)
	{
	    XmlElement fileTree = XmlLoader.loadXml ("@data/dummydevone.xml");
	    // Built with a null map and type, so no bindings are loaded and startPolling must not be
	    // called on it.
	    dummyDevice = new MapDevice ("dummydevone", null, "@data/dummydevone.xml", fileTree, null, null); // app params live on the dummydevone
	}

	if (dummyDevice == null || paramKey == null)  // can not be doing anything, need a devOne
	    return ctrlWin.runtimeError ("getAppParam: no devOne or bad params");


	String value;

	boolean talkToRAM = false;

	if (temp_L != null && temp_L.intValue() != 0)
	    talkToRAM = true;

	value = dummyDevice.getParam (paramKey, talkToRAM);


	if (value == null) 
	{ctrlWin.stack[ctrlWin.stackTop] = null;}
	else
	{
	    ctrlWin.stack[ctrlWin.stackTop] = new Variant (value);
	}

    return retVal;
    }

    /**
     * Same argument rules as setDeviceParam, but applied to the application-parameter device,
     * whose parameters are saved to its own file.
     */
    static boolean setAppParam (CtrlWin ctrlWin)
    {
	boolean retVal = true;

	Vector vx = ctrlWin.getArgs();

	String paramKey = CtrlWin.getStringAt (0, vx);	// key name
	String value = CtrlWin.getStringAt (1, vx); 	// value name

	Long temp_L = CtrlWin.getLongAt(2, vx); // nonzero for a RAM-only param
	Long save_L = CtrlWin.getLongAt(3, vx); // zero to not save to the file

	if (dummyDevice == null)
	{
	    XmlElement fileTree = XmlLoader.loadXml ("@data/dummydevone.xml");
	    dummyDevice = new MapDevice ("dummydevone", null, "@data/dummydevone.xml", fileTree, null, null); // app params live on the dummydevone
	}

	if (dummyDevice == null ||
	    paramKey == null ||
	    value == null)  // can not be doing anything, need a devOne with a key/value pair
	    return ctrlWin.runtimeError ("setAppParam: no devOne or bad params");

	boolean talkToRAM = false;
	if (temp_L != null && temp_L.intValue() != 0)
	    talkToRAM = true;

	boolean meantSave = true; // default to always save
	if (save_L != null && save_L.intValue() == 0)
	    meantSave = false;


	if (value.equalsIgnoreCase ("DELETE"))
	    dummyDevice.removeParam (paramKey, meantSave, talkToRAM);
	else
	    dummyDevice.setParam (paramKey, value, meantSave, talkToRAM);


    return retVal;
    }

    /**
     * Like buildRecord, but it has 20 slots and no community strings. Slots 9 and 14 hold the
     * fixed values 100 and 1 where buildRecord has snmpVersion and userName. The map and type are
     * dereferenced directly, so both must be non-null.
     */
    static boolean getDeviceStats (CtrlWin ctrlWin)
    {
	boolean retVal = true;

	Variant ret = null;


	if (ctrlWin.device == null)
	{
	    return ctrlWin.runtimeError ("getDeviceStats: ctrlWin has no devOne");
	}
	else
	{
	    ret = new Variant();
	    ret.children = new Vector(10, 1);
	    Variant var;


	    var = new Variant(ctrlWin.device.name); // device name
	    ret.children.add (var);

	    var = new Variant(ctrlWin.device.map.name); // map name
	    ret.children.add (var);

	    var = new Variant(ctrlWin.device.deviceType.name); // device type name
	    ret.children.add (var);



	    var = new Variant(ctrlWin.device.ip);	    // ip address
	    ret.children.add (var);

	    var = new Variant(ctrlWin.device.pollInterval);	    // poll interval
	    ret.children.add (var);

	    var = new Variant(ctrlWin.device.retries);	    // retries
	    ret.children.add (var);

	    var = new Variant(ctrlWin.device.timeout);	    // timeout
	    ret.children.add (var);

	    var = new Variant(ctrlWin.device.notepad);	    // notepad
	    ret.children.add (var);

	    var = new Variant(ctrlWin.device.snmpPort);	    // snmp port
	    ret.children.add (var);

	    var = new Variant(100L);		    // placeholder
	    ret.children.add (var);

	    var = new Variant(ctrlWin.device.secLevel);	    // security level
	    ret.children.add (var);

	    var = new Variant(ctrlWin.device.authProtocol);	    // auth protocol
	    ret.children.add (var);

	    var = new Variant(ctrlWin.device.privProtocol);	    // priv protocol
	    ret.children.add (var);


	    var = new Variant(ctrlWin.device.contextName);	    // context name
	    ret.children.add (var);

	    var = new Variant(1L);	    // placeholder
	    ret.children.add (var);


	    var = new Variant(ctrlWin.device.authPassword);	    // auth passwd
	    ret.children.add (var);

	    var = new Variant(ctrlWin.device.privPassword);	    // priv passwd
	    ret.children.add (var);

	    var = new Variant(ctrlWin.device.noSnmpPolling);	    // no snmp polling flag
	    ret.children.add (var);

	    var = new Variant(ctrlWin.device.tcpipPollFlag);	    // tcpip polling flag
	    ret.children.add (var);

	    var = new Variant(ctrlWin.device.tcpipAddress);	    // tcpip address flavor
	    ret.children.add (var);

	}

	ctrlWin.stack[ctrlWin.stackTop] = ret;
	return retVal;
    }



}
