package com.fenrotia.webserver;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Class used to keep statistics on memory usage.  Tracks, per class, how many objects are live,
 * the peak live count and a running average of the live count.  Counting only happens when
 * debugging is enabled.
 */
final class MemoryStats {
   /**
    * Keyed by class name; a Hashtable so concurrent updates to the map itself are serialized,
    * though the counters in each entry are not.
    */
   static Hashtable registry = new Hashtable();
   // The greatest amount of memory seen in use.
   static long peakMemory = 0;
   String className;
   /**
    * Flags mark whether the most recent create or destroy set a new peak; each event clears them
    * before checking.
    */
   int avgPeakFlag = 0;
   int maxCount = 0;
   int count = 0;
   int average = 0;
   int maxFlag = 0;
   int events = 0;
   double sum = 0;
   int maxAverage = 0;

   private MemoryStats(String className) {
      this.className = className;
   }
   
   /**
    * Get a MemoryStats for the explicit class name provided.
    */
   private static MemoryStats getOrCreate(String className) {
      MemoryStats cs = (MemoryStats)registry.get(className);
      if (cs == null) {
         cs = new MemoryStats(className);
         registry.put(className,cs);
      }
      return cs;
   }

   /**
    * Denotes that this object had been created.
    */
   static void recordCreate(Object obj) {
      if (ServerConfig.debugEnabled && registry != null) {
         MemoryStats cs = MemoryStats.getOrCreate(obj.getClass().getName());
         cs.maxFlag = 0;
         cs.avgPeakFlag = 0;
         cs.count ++;
         if (cs.count > cs.maxCount) {
            cs.maxCount = cs.count;
            cs.maxFlag = 1;
         }
         cs.events ++;
         cs.sum += cs.count;
         // Running average of the live count over all events, truncated; counts 1, 2, 1 give sum 4
         // over 3 events, so average 1.
         cs.average = (int)(cs.sum / (double)cs.events);
         if (cs.average > cs.maxAverage) {
            cs.maxAverage = cs.average;
            cs.avgPeakFlag = 1;
         }
      }
   }

   /**
    * Get the n-th Memory Object.  Stores null if there are fewer values than specified index.
    */
   static boolean getMemObject (CtrlWin zone) {
      Long index = CtrlWin.getLongAt(0,zone.getArgs());
      if (index == null) {
         return zone.runtimeError("getMemObject: error in first param");
      }
      int finalIndex = index.intValue();
      if (finalIndex < registry.size() && finalIndex >= 0) {
         // Order follows the Hashtable's iteration, so the same index can name a different class
         // after new classes are registered.
         ArrayList values = new ArrayList(registry.values());
         MemoryStats cs = (MemoryStats)values.get(finalIndex);
         Variant toReturn = new Variant();
         toReturn.children = new Vector(6,1);
         Variant className = new Variant(cs.className);
         toReturn.children.add(className);
         Variant ml = new Variant(cs.maxCount);
         toReturn.children.add(ml);
         Variant cl = new Variant(cs.count);
         toReturn.children.add(cl);
         Variant al = new Variant(cs.average);
         toReturn.children.add(al);
         Variant maxF = new Variant(cs.maxFlag);
         toReturn.children.add(maxF);
         Variant avgF = new Variant(cs.avgPeakFlag);
         toReturn.children.add(avgF);
         zone.stack[zone.stackTop] = toReturn;
         return true;
      }
      else {
         // Out-of-range indexes still succeed, leaving null so a script can loop until it sees
         // null.
         zone.stack[zone.stackTop] = null;
         return true;
      }
   }
   
   /**
    * Denotes that this object had been destroyed.
    */
   static void recordDestroy(Object obj) {
      if (ServerConfig.debugEnabled && registry != null) {
         MemoryStats cs = MemoryStats.getOrCreate(obj.getClass().getName());
         cs.maxFlag = 0;
         cs.avgPeakFlag = 0;
         // Can go negative if a destroy is recorded without a matching create, for example when
         // debugging was turned on after objects were made.
         cs.count --;
         cs.events ++;
         cs.sum += cs.count;
         cs.average = (int)(cs.sum / (double)cs.events);
         if (cs.average > cs.maxAverage) {
            cs.maxAverage = cs.average;
            cs.avgPeakFlag = 1;
         }
      }
   }


   /**
    * Function returns various memory status counts.
    */
   static boolean getMemoryStats(CtrlWin zone) {
      Variant toReturn = new Variant();
      toReturn.children = new Vector(6,1);

      Runtime r = Runtime.getRuntime();
      // Heap in use at this moment; the peak is only updated when this function is called, so it
      // can miss short spikes between calls.
      long diff = r.totalMemory() - r.freeMemory();
      if (diff > peakMemory) {
         peakMemory = diff;
      }
      Variant memInUse = new Variant(diff);
      toReturn.children.add(memInUse);

      Variant peakInUse = new Variant(peakMemory);
      toReturn.children.add(peakInUse);

      Variant zones = new Variant(CtrlWin.openCount);
      toReturn.children.add(zones);

      Variant clients = new Variant(WebClient.instanceCount);
      toReturn.children.add(clients);

      Variant profiles = new Variant(ClientProfile.profileCount);
      toReturn.children.add(profiles);

      Variant sessions = new Variant(WebSession.sessionCount);
      toReturn.children.add(sessions);
      zone.stack[zone.stackTop] = toReturn;

      return true;
   }
}
