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
    
	public static LockedVector devices = null;
	public static	XmlElement deviceFile = null;	

	private Device(String nm, String pth, XmlElement ent,String pollScr)
	{
		name = nm;
		// Backslashes become slashes so simulation file paths can be joined with "/".
		path = pth.replace('\\','/');
		xmlEntry = ent;
		pollScript = pollScr;
		simCache = null;
		mibList = null;
	}

	//find device by name
	static Device findDevice(String nm)
	{
		for (int i =0;i< devices.size();i++)
		{
			Device dr = (Device) devices.get(i);
			// Name matching ignores case; the first match wins.
			if (dr.name.equalsIgnoreCase(nm))
			{
				// Returns null when nothing matches; devices must have been loaded first.
				return dr;
			}
		}
		return null;
	}

	//load all devices from the device file
	static boolean loadDevices(CtrlWin cw)
	{
		String devmap = CtrlWin.getStringAt(0,cw.getArgs());
		boolean bret = true;	
		
		if (devmap == null)
		{
			bret = cw.runtimeError("loadDevices: error operand");	
		}
		else
		{
			LockedVector newmap = null;
			deviceFile = XmlLoader.loadXml(devmap);
			if (deviceFile != null)
			{
				newmap = new LockedVector(12,10);
				for (int i =0;i < deviceFile.children.size();i++)
				{
					XmlElement nd = (XmlElement) deviceFile.children.elementAt(i);
					String nm = nd.getAttribute("name");
					String pth = nd.getAttribute("path");
					String pollScr = nd.getAttribute("pollscript");
					String mibs = nd.getAttribute("mibs");
					if (nm == null || pth == null || pollScr == null)
					{
						// One entry missing name, path or pollscript rejects the whole file, not
						// just that entry.
						newmap = null;
						System.out.println("wrong format of device.xml file: " + devmap);
						ServerConfig.logError("wrong format of device.xml file: " + devmap);
						break;
					}

					System.out.println("adding device=[" + nm + "] path=[" + pth + "],pollscript="+pollScr);
					Device d = new Device(nm,pth,nd,pollScr);
					newmap.add(d);
					if (mibs != null)
					{
						// MIB names are a comma list, split into at most 100 tokens; MIBs that
						// fail to load are skipped.
						String [] mls = NetTextUtil.splitTokens(',',mibs,100);
						for (int ml=0;ml < mls.length;ml++)
						{
							BlockCommands bc= BlockCommands.loadMib(mls[ml]);
							if (bc != null)
							{
								if (d.mibList == null)
								{
									d.mibList = new Vector(10,2);
								}
								d.mibList.add(bc);
								d.attachSimulation(bc);
							}
						}
					}
				}
			}
			else
			{
				System.out.println("canot load device.xml file: " + devmap);
				ServerConfig.logError("canot load device.xml file: " + devmap);
			}
	
			// The device list is replaced as a whole; a failed load keeps the list there was.
			if (newmap != null)
				devices = newmap;
			// the maps' devices take the new types of their names
			for (int m = 0; newmap != null && DeviceMap.maps != null && m < DeviceMap.maps.size(); m++)
			{
				LockedVector devs = ((DeviceMap) DeviceMap.maps.get(m)).devices;
				for (int i = 0; i < devs.size(); i++)
				{
					Device2 dev = (Device2) devs.get(i);
					Device type = findDevice(dev.deviceType.name);
					if (type != null)
						dev.deviceType = type;
				}
			}
	
			if (newmap == null)
			{
				bret = cw.runtimeError("loadDevices: cannot get devices");
			}        
			else
			{
				cw.stack[cw.stackTop] = new Variant(1L);
			}
		}
		return bret;
	}

	//get list of devices
	static boolean listDevices(CtrlWin cw)
	{
      Variant vres = new Variant();
      // The result is a list variant of device names in file order.
      vres.children = new Vector(10,1);
      
      for (int i = 0;devices != null && i < devices.size();i++)
      {
      	Device dr = (Device) devices.get(i);
		Variant st = new Variant(dr.name);
		vres.children.add(st);			
      }

      cw.stack[cw.stackTop] = vres;
      
      return true;
    }  

    public final void attachSimulation(BlockCommands bc)
    {
          String sIsSim = ServerConfig.getVarValue(ServerConfig.configVars,"!!!sysIsSimulation");
    	if (sIsSim != null )
        {//if sim
            // Simulation data is attached only when the config variable equals "1".
            if (sIsSim.equals("1"))
            {//simulation
                        
                if (simCache == null)
                {//simcache
                   	simCache = new Hashtable();
                }   //simcache
                        
                // Each MIB's simulation file is its base name plus ".sim" in the device folder.
                String blockname = NetTextUtil.baseName(bc.name,true)+".sim";
                        
                String simname = path+"/" +blockname;
                        
                // The cache is keyed by MIB, so each MIB's simulation loads only once.
                if (simCache.get(bc) == null)
                 {
                        SnmpPacketBuilder spb = BlockCommands.loadSim(simname,blockname,bc,this);
                          if (spb != null)
                           simCache.put(bc,spb); 
                  }
                                                
             }//simulation
 
          }//if sim
     
       } 
}
