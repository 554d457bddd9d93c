/*
 * Keeps an in-memory registry of BLE devices, loaded from a tab-separated data file on first use,
 * and links each device to the web clients reporting it. update finds or creates a device by
 * address, then either opens a device screen or attaches or detaches the reporting client and
 * refreshes a device-list screen. attach and detach keep two lists in step: the device's owners
 * hold client agent keys, while the client's subscriptions hold the device objects. setBLEDevice
 * relabels a device and rewrites the file. getBLEDevice returns one device as a five-element
 * Variant.
 */
package com.fenrotia.webserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.util.Vector;

public final class BleDevice
{
   /**
    * Stays null until the first update, setBLEDevice or getBLEDevice call runs loadDevices.
    */
   public static LockedVector  devices         = null;
   public static int           deviceCount     = 0;

   public String               label;
   public String               address;
   public String               type;
   public int                  mode            = 0;
   /**
    * Agent keys of attached clients; attach never adds the same key twice.
    */
   public Vector               owners          = null;
   /**
    * Last payload sent with a code 5 report; getBLEDevice only returns it while the device has at
    * least one owner.
    */
   public String               payload;

   /**
    * Devices created at runtime get a null label, so setBLEDevice leaves them out of the file
    * until they are labelled.
    */
   private BleDevice (String label, String address, String type, int mode)
   {
      this.address = address;
      this.type = type;
      this.mode = mode;
      this.label = label;
      this.owners = new Vector (10, 12);
      this.payload = "";
   }

   /**
    * Exact, case-sensitive scan by address that returns null when nothing matches; devices must
    * already be non-null.
    */
   private static BleDevice findDevice (String address)
   {
      for (int i = 0; i < devices.size(); i++)
      {
         BleDevice device = (BleDevice) devices.get(i);
         if (device.address.equals(address))
            return device;
      }

      return (null);
   }

   private static void loadDevices ()
   {
      BleDevice bdevice;
      // The list is made before the file is opened, so a missing file leaves an empty, non-null
      // registry and no reload is tried later.
      devices = new LockedVector (10, 12);
      BufferedReader reader = null;

      try
      {
         reader = FileUtil.openReader ("@data\\bledevices.txt");
         if (reader == null)
         {
            return;
         }

         while (true)
         {
            String line = reader.readLine();

            if (line == null)
               break;

            String fields[] = line.split ("\t");

            // Each line is tab-separated as label, address, type, mode; a line with fewer than
            // four fields or a non-numeric mode ends the load.
            bdevice = new BleDevice (fields[0], fields[1], fields[2], Integer.parseInt(fields[3]));

            devices.add (bdevice);
         }

         if (reader != null)
            reader.close();
      }
      catch(IOException | RuntimeException execpt)
      {
         // Devices parsed before the failing line stay in the list.
         FileUtil.closeReader (reader);
         ServerConfig.logError ("cannot read bledevices.txt");
         return;
      }
   }
   
   public static void update (int code, String address, String type, WebClient client, String payload)
   {
      int mode = 0;

      if (devices == null)
         loadDevices();

      BleDevice device = findDevice (address);

      // mode and type only matter when the device is new; an existing entry keeps its loaded type
      // and mode.
      if (type.equals ("ibeacon"))
         mode = 1;

      if (device == null)
      {
         device = new BleDevice (null, address, type, mode);

         devices.add(device);
      }

      // code 6 opens the device screen; code 5 attaches the client, any other code detaches it
      if (code == 6)
      {
         Vector args = new Vector (1, 1);
         args.add (new Variant (address));

         // The device screen receives the address as its single argument.
         CtrlWin.sendClick ("@sys/bledev.scr", 999, args);
      }
      else
      {
         if (code == 5)
         {
            device.payload = payload;
            device.attach (client);
         }
         else
            device.detach (client, true);

         Vector args = new Vector (1, 1);
         // The list screen receives the reporting client's key, matching the optional second
         // operand of getBLEDevice.
         args.add (new Variant (client.agentKey));
         
         CtrlWin.sendClick ("@sys/bledevices.scr", 999, args);
      }
   }
   
   private void attach (WebClient client)
   {
      boolean found = false;

      String thisClientId = client.agentKey;
      String sourceClientId = client.agentKey;
      
      for (int i = 0; i < owners.size(); i++)
      {
         String clientId = (String) owners.elementAt(i);
         if (clientId.equals (sourceClientId))
         {
            found = true;
            break;
         }
      }
      
      // A repeated code 5 report from the same client adds nothing to either list, though update
      // still replaces the payload beforehand.
      if (!found)
      {      
         owners.add (thisClientId);
         
         if (client.subscriptions == null)
            client.subscriptions = new LockedVector (10, 12);
         
         client.subscriptions.add(this);
      }
   }
   
   /**
    * Operands are an address and a new label; it pushes 1 if the device exists and 0 if not.
    */
   static boolean setBLEDevice (CtrlWin win)
   {
      boolean ok;
      Vector args = win.getArgs();

      Variant result = new Variant();

      String address = CtrlWin.getStringAt (0, args);
      String newLabel = CtrlWin.getStringAt (1, args);

      if ((address == null) || (newLabel == null))
      {
         ok = win.runtimeError ("setBLEDevice: bad operands");
      }
      else
      {
         if (devices == null)
            loadDevices();

         BleDevice device = findDevice (address);
         
         if (device == null)
            result.setLong (0);
         else
         {
            device.label = newLabel;

            if (devices != null)
            {
               try
               {
                  // The whole file is rewritten from the registry each time, not just the changed
                  // line.
                  Writer writer = FileUtil.openWriter ("@data\\bledevices.txt", "w");
                  BleDevice bdevice;
                  
                  for (int i = 0; i < devices.size(); i++)
                  {
                     bdevice = (BleDevice) devices.get (i);
                     // Only labelled devices are saved, so setting a label to "" drops that device
                     // from the file. Each line ends with a tab before CRLF; on reload, split
                     // discards the trailing empty field, leaving exactly four fields.
                     if ((bdevice.label != null) && !bdevice.label.equals(""))
                        Printf.printf (writer, "%s\t%s\t%s\t%d\t\r\n", bdevice.label, bdevice.address, bdevice.type, bdevice.mode);
                  }

                  FileUtil.closeWriter (writer);
               }
               catch(IOException ex)
               {
                  // A failed write is only logged; the pushed result is still 1.
                  ServerConfig.logError ("cannot write to bledevices.txt");
               }
            }
            
            result.setLong (1);
         }
         
         // The result overwrites the current top of the script stack.
         win.stack[win.stackTop] = result;

         ok = true;
      }

      return ok;
   }

   /**
    * Operand 0 is an index. Optional operand 1 is a client key that switches the index from the
    * whole registry to that client's subscriptions.
    */
   static boolean getBLEDevice (CtrlWin win)
   {
      boolean ok;

      Vector args = win.getArgs();

      Long index = CtrlWin.getLongAt (0, args);

      if (index == null)
      {
         ok = win.runtimeError ("getBLEDevice: bad ind");
      }
      else
      {
         if (devices == null)
            loadDevices();

         int ii = index.intValue();

         BleDevice dev = null;

         String targetClientId = CtrlWin.getStringAt (1, args);

         // Client keys are matched case-insensitively, webOnly clients are skipped, and the first
         // match ends the search even when its index is out of range.
         if ((targetClientId != null) && !targetClientId.equals (""))
         {
            for (int i = 0; i < WebClient.clients.size(); i++)
            {
               WebClient client = (WebClient) WebClient.clients.get (i);
               if (!client.webOnly)
               {
                  if (client.agentKey != null)
                  {
                     if (client.agentKey.equalsIgnoreCase (targetClientId))
                     {
                        if ((client.subscriptions != null) && (ii < client.subscriptions.size()))
                           dev = (BleDevice) client.subscriptions.get (ii);
                        break;
                     }
                  }
               }
            }
         }
         else
         {
            if ((devices != null) && (ii < devices.size()))
               dev = (BleDevice) devices.get(ii);
         }

         // An out-of-range index or an unmatched client pushes null rather than raising a runtime
         // error.
         if (dev == null)
         {
            win.stack[win.stackTop] = null;
         }
         else
         {
            // Children are label (or "none"), address, type, comma-joined owner keys and payload.
            // For example, owners "a" and "b" give "a,b".
            Variant result = new Variant();

            result.children = new Vector  (4, 1);

            Variant value;

            if (dev.label != null)
               value = new Variant (dev.label);
            else
               value = new Variant ("none");
            
            result.children.add (value);

            value = new Variant (dev.address);
            result.children.add (value);

            value = new Variant (dev.type);
            result.children.add (value);
            
            String clientIds = "";
            
            if ((dev.owners != null) && (dev.owners.size() > 0))
            {
               for (int i = 0; i < dev.owners.size(); i++)
               {
                  String ownerClientId = (String) dev.owners.elementAt(i);
                  if (i != 0)
                     clientIds += "," + ownerClientId;
                  else
                     clientIds = ownerClientId;
               }
            }
            
            value = new Variant (clientIds);
            result.children.add (value);
            
            // The payload is blanked once the last owner detaches, even though the field keeps its
            // value.
            if ((dev.owners != null) && (dev.owners.size() > 0))
               value = new Variant (dev.payload);
            else
               value = new Variant ("");

            result.children.add (value);

            win.stack[win.stackTop] = result;
         }

         ok = true;
      }

      return ok;
   }

   /**
    * Removes at most one matching owner entry. Passing false for unsubscribe leaves the client's
    * subscriptions list as it is.
    */
   public final void detach (WebClient client, boolean unsubscribe)
   {
      String targetClientId = client.agentKey;
      
      if (unsubscribe && client.subscriptions != null)
         client.subscriptions.remove (this);
      
      for (int i = 0; i < owners.size(); i++)
      {
         String clientId = (String) owners.elementAt(i);
         if (clientId.equals (targetClientId))
         {
            owners.remove (i);
            break;
         }
      }
   }
}
