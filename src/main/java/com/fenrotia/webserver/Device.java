/*
 * Keeps the device types read from an XML file, each with a name, a path, a poll script and
 * optionally the MIBs it lists. loadDevices builds a complete new list and puts it in the shared
 * static devices only if every entry is valid. It then points each map device at the new Device of
 * the same name. findDevice and listDevices read that shared list, and attachSimulation caches a
 * simulation per MIB when the configuration turns simulation on.
 */
package com.fenrotia.webserver;

import java.util.Hashtable;
import java.util.Vector;

public final class	Device
{
	public	String	name;
    public	String	path;
    public	XmlElement	xmlEntry;
    public	String	pollScript;
    public	Vector	mibList;
    public Hashtable simCache = null;
    
	/**
	 * Stays null until the first successful load. findDevice throws NullPointerException while it
	 * is null, but listDevices treats null as an empty list.
	 */
	public static LockedVector devices = null;
	public static	XmlElement deviceFile = null;	

	private Device(String name, String path, XmlElement entry,String pollScript)
	{
		this.name = name;
		// Backslashes become forward slashes so attachSimulation can join the path and block name
		// with "/".
		this.path = path.replace('\\','/');
		xmlEntry = entry;
		this.pollScript = pollScript;
		simCache = null;
		mibList = null;
	}

	//find device by name
	static Device findDevice(String name)
	{
		// This is a linear, case-insensitive scan, so with duplicate names the earliest entry
		// wins. It returns null when nothing matches.
		for (int i =0;i< devices.size();i++)
		{
			Device device = (Device) devices.get(i);
			if (device.name.equalsIgnoreCase(name))
			{
				return device;
			}
		}
		return null;
	}

	//load all devices from the device file
	static boolean loadDevices(CtrlWin cw)
	{
		String fileName = CtrlWin.getStringAt(0,cw.getArgs());
		boolean result = true;	
		
		if (fileName == null)
		{
			result = cw.runtimeError("loadDevices: error operand");	
		}
		else
		{
			LockedVector newDevices = null;
			deviceFile = XmlLoader.loadXml(fileName);
			if (deviceFile != null)
			{
				newDevices = new LockedVector(12,10);
				for (int i =0;i < deviceFile.children.size();i++)
				{
					XmlElement entry = (XmlElement) deviceFile.children.elementAt(i);
					String name = entry.getAttribute("name");
					String path = entry.getAttribute("path");
					String pollScript = entry.getAttribute("pollscript");
					String mibs = entry.getAttribute("mibs");
					// The mibs attribute is optional. A missing name, path or pollscript drops the
					// whole new list and ends the loop, so a partly read file never replaces the
					// old list.
					if (name == null || path == null || pollScript == null)
					{
						newDevices = null;
						System.out.println("wrong format of device.xml file: " + fileName);
						ServerConfig.logError("wrong format of device.xml file: " + fileName);
						break;
					}

					System.out.println("adding device=[" + name + "] path=[" + path + "],pollscript="+pollScript);
					Device device = new Device(name,path,entry,pollScript);
					newDevices.add(device);
					if (mibs != null)
					{
						// Names in mibs are split on commas. A MIB that fails to load is skipped,
						// and mibList is only created for the first MIB that loads, so it stays
						// null if none do.
						String [] mibNames = NetTextUtil.splitTokens(',',mibs,100);
						for (int k=0;k < mibNames.length;k++)
						{
							BlockCommands mib= BlockCommands.loadMib(mibNames[k]);
							if (mib != null)
							{
								if (device.mibList == null)
								{
									device.mibList = new Vector(10,2);
								}
								device.mibList.add(mib);
								device.attachSimulation(mib);
							}
						}
					}
				}
			}
			else
			{
				System.out.println("canot load device.xml file: " + fileName);
				ServerConfig.logError("canot load device.xml file: " + fileName);
			}
	
			// The device list is replaced as a whole; a failed load keeps the list there was.
			if (newDevices != null)
				devices = newDevices;
			// the maps' devices take the new types of their names
			for (int m = 0; newDevices != null && DeviceMap.maps != null && m < DeviceMap.maps.size(); m++)
			{
				// A map device whose type name is not in the new list keeps its old Device object.
				LockedVector mapDevices = ((DeviceMap) DeviceMap.maps.get(m)).devices;
				for (int i = 0; i < mapDevices.size(); i++)
				{
					MapDevice dev = (MapDevice) mapDevices.get(i);
					Device type = findDevice(dev.deviceType.name);
					if (type != null)
						dev.deviceType = type;
				}
			}
	
			if (newDevices == null)
			{
				result = cw.runtimeError("loadDevices: cannot get devices");
			}        
			else
			{
				// On success the result is 1, placed at the window's stack top.
				cw.stack[cw.stackTop] = new Variant(1L);
			}
		}
		return result;
	}

	//get list of devices
	static boolean listDevices(CtrlWin cw)
	{
      // Each device name is added as a child Variant in list order. The children vector is empty
      // when no list is loaded.
      Variant result = new Variant();
      result.children = new Vector(10,1);
      
      for (int i = 0;devices != null && i < devices.size();i++)
      {
      	Device device = (Device) devices.get(i);
		Variant item = new Variant(device.name);
		result.children.add(item);			
      }

      cw.stack[cw.stackTop] = result;
      
      return true;
    }  

    public final void attachSimulation(BlockCommands mib)
    {
          // Only the exact value "1" turns simulation on. An absent value or any other value does
          // nothing.
          String isSimulation = ServerConfig.getVarValue(ServerConfig.configVars,"!!!sysIsSimulation");
    	if (isSimulation != null )
        {//if sim
            if (isSimulation.equals("1"))
            {//simulation
                        
                if (simCache == null)
                {//simcache
                   	simCache = new Hashtable();
                }   //simcache
                        
                String blockname = NetTextUtil.baseName(mib.name,true)+".sim";
                        
                // For example, a device path "sims/r1" with block name "x.sim" gives
                // "sims/r1/x.sim".
                String simname = path+"/" +blockname;
                        
                // The cache is keyed by the MIB object, so a MIB already cached is not loaded
                // again. A failed load stores nothing, so a later call tries again.
                if (simCache.get(mib) == null)
                 {
                        SnmpPacketBuilder simulation = BlockCommands.loadSim(simname,blockname,mib,this);
                          if (simulation != null)
                           simCache.put(mib,simulation); 
                  }
                                                
             }//simulation
 
          }//if sim
     
       } 
}
