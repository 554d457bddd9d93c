/*
 * Tracks the total, free and used size of one file system, plus the used share in percent. Each
 * entry sits in ResourceMonitor's monitors list under a name built as "DISK_" plus the file system
 * name, cut to 16 characters with every ':' replaced by '_'. getOrCreateDisk builds the same name,
 * refreshes the matching entry, or adds a new one.
 */
package com.fenrotia.webserver;

//----------------------------------
final class DiskUsage 
{
  float totalSize = -1F;
  float usedSize  = -1F;
  float freeSize  = -1F;
  float usedPercent = -1F;//%
  float alarmLevel = -1F;
  boolean alarmed = false;
  String name = "";
        
  private DiskUsage(String nm,float totalSz,float freeSz)
  //----------------------------------------------------------
  //create disk monitor
  //----------------------------------------------------------
  {
           //trim the name to 16 chars
            
	  if (nm.length() <= 16)
		   name = nm;
	  else 
           name = nm.substring(0,16);

            //disallow ':'
            name = name.replace(':','_');
                
             //prepend name with 'DISK_'
             name = "DISK_" + name;
             totalSize = totalSz; 
             freeSize = freeSz;
             usedSize = totalSize-freeSize;
             // Total 200 and free 50 give used 150 and 75%. Float division never throws, so a
             // total of 0 gives NaN or an infinite value.
             usedPercent = (usedSize/totalSize)*100;
  }    

    //---------------------------------------------
    //get or create fs monitor
    //---------------------------------------------
    static DiskUsage getOrCreateDisk(String fsn,float tots,float frees)
    {
        DiskUsage mn =  null;
        String nm = null;
				
		// This must build the name the same way the constructor does, or lookups never match and
		// duplicates pile up. For example, "C:" becomes "DISK_C_".
		if (fsn.length() <=16)
			nm = fsn;
		else
			nm = fsn.substring(0,16);
			
			   //disallow ':'
         nm = nm.replace(':','_');
         nm = "DISK_"+nm;
	        
         for(int i=0;i<ResourceMonitor.monitors.size();i++)
            {
                  // The cast requires every element of monitors to be a DiskUsage.
                  mn = (DiskUsage) ResourceMonitor.monitors.elementAt(i);
                  if (mn.name.equals(nm))
                     { //found
                     mn.totalSize = tots; 
                     mn.freeSize = frees;
                     mn.usedSize = mn.totalSize - mn.freeSize;
                     mn.usedPercent = (mn.usedSize/mn.totalSize)*100;
                     break;
                     }
                  // Cleared after each miss, so the loop leaves mn null when nothing matches.
                  mn = null;
            }
           
            if (mn ==null)
                {//not found, allocate one
                mn = new DiskUsage(fsn,tots,frees);
                ResourceMonitor.monitors.add(mn);                
                } 
                
            return mn;
     }   
   
}
