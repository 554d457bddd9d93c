/*
 * Builds and answers one SNMP request for the control window's device. Object names and key values
 * are read from script arguments, and each name is joined with the keys into a numeric OID. When
 * the simulation setting is on, each OID is passed to SnmpPacketBuilder.simulate; otherwise the
 * request ends as a timeout. The result list goes on the window's stack, the final status goes in
 * scrollPos, and the device's "!commOK" binding records whether communication is up or down.
 */
package com.fenrotia.webserver;

import java.util.Vector;

public final class SnmpSender {
   /**
    * Shared request id counter starting at 100; it is public, so other code can read or reset it
    * without the lock that nextId takes.
    */
   public static int idCounter = 100;

   /**
    * Returns the current id and then increments it, synchronized on the class so concurrent
    * callers never get the same value.
    */
   private static synchronized int nextId() {
      return idCounter++;
   }

   /**
    * Argument 0 is the request type, 1 the objects, 2 the keys and 3 the set values or result
    * indexes. Returns true once a result is on the stack. Errors go through win.runtimeError, and
    * false is returned if the window has closed or finished by the end.
    */
   static boolean snmpSend(CtrlWin win) {
      Vector objectNames = new Vector(10, 1);
      Vector keys = new Vector(10, 1);
      VariableList resultIndexes = null;
      // One-element array so that simulate can report a status back per object; it starts at 4,
      // the same value used for a failed set.
      int[] status = {4};
      // Reused buffer for each object's parsed OID; parseDottedLongs returns how many of the 128
      // slots it filled.
      long[] oid = new long[128];
      String simulation = ServerConfig.getVarValue(ServerConfig.configVars, "!!!sysIsSimulation");
      // Requests are only answered in simulation mode; otherwise they end as a timeout.
      int simulate;
      if(simulation != null && simulation.equals("1")) {
         simulate = 1;
      } else {
         simulate = 0;
      }

      boolean result;
      if(win.device == null) {
         result = win.runtimeError("snmpSend: no devOne");
      } else {
         MapDevice device = win.device;
         String objectsArg = win.getArg(1);
         Vector args = win.getArgs();
         if(objectsArg != null && objectsArg.length() > 0) {
            VariableList objectVars;
            int index;
            // A '^' name with no '.' (char 46) that resolves to an array variable is read as a
            // list of object names; any other text is treated as a comma-separated list.
            if(objectsArg.charAt(0) == '^' && objectsArg.indexOf(46) == -1 && (objectVars = win.getVarArray(objectsArg, false)) != null) {
               if(objectVars.size() == 0) {
                  return win.runtimeError("snmpSend: bad objects varbind");
               }

               for(index = 0; index < objectVars.size(); ++index) {
                  String objectName = objectVars.getString(index);
                  // Names of two characters or fewer are rejected, so every accepted entry can be
                  // checked at charAt(1) later on.
                  if(objectName == null || objectName.length() <= 2) {
                     return win.runtimeError("snmpSend: bad object [" + index + "] in objects varbind");
                  }

                  objectNames.add(objectName);
               }
            } else {
               String objectList = CtrlWin.getStringAt(1, args);
               if(objectList == null) {
                  return win.runtimeError("snmpSend bad operand 1 (objnames) ");
               }

               // Splits on commas into at most 100 tokens, for example "ifInOctets,ifOutOctets"
               // gives two names.
               String[] tokens = NetTextUtil.splitTokens(',', objectList, 100);
               for(index = 0; index < tokens.length; ++index) {
                  objectNames.add(tokens[index]);
               }
            }

            String keysArg = win.getArg(2);
            if(keysArg != null && !keysArg.equals("")) {
               VariableList keyVars;
               // Each array element adds keys: a long adds itself, and a string adds one key per
               // character code, so "ab" adds 97 and 98.
               if(keysArg.charAt(0) == '^' && keysArg.indexOf(46) == -1 && (keyVars = win.getVarArray(keysArg, false)) != null) {
                  for(int k = 0; k < keyVars.size(); ++k) {
                     ValueSlot slot = keyVars.getVar(k);
                     if(slot == null) {
                        return win.runtimeError("snmpSend: bad key value  [" + k + "] in keys varbind");
                     }

                     if(slot.value.isLongType()) {
                        long key = slot.value.getLong();
                        keys.add(new Long(key));
                     } else {
                        StringBuffer buffer = slot.value.getStringBuffer();
                        if(buffer == null) {
                           return win.runtimeError("snmpSend: bad2 key value  " + k + " in keys varbind");
                        }

                        for(int c = 0; c < buffer.length(); ++c) {
                           keys.add(new Long(buffer.charAt(c)));
                        }
                     }
                  }
               } else if(keysArg.charAt(0) == '{') {
                  int condIndex = (int)NetTextUtil.parseNumber(keysArg, (int[])null, 1);
                  Condition cond = (Condition)win.instruction.args.elementAt(condIndex);
                  if(cond != null && cond.operator.charAt(0) == ',') {
                     long[] value = new long[1];

                     for(int k = 0; k < cond.operands.size(); ++k) {
                        String operand = (String)cond.operands.elementAt(k);
                        if(!win.resolveLong(operand, value)) {
                           return win.runtimeError("snmpSend: bad key value  [" + k + "] in keys enumeration, val=[" + operand + "]");
                        }

                        keys.add(new Long(value[0]));
                     }
                  }
               } else {
                  // A single key is tried first as a variable reference and then as a long
                  // constant or expression through resolveLong.
                  long[] value = new long[1];
                  ValueSlot slot = win.getVarRef(keysArg, false, null, false);
                  if(slot != null) {
                     if(slot.value.isLongType()) {
                        long key = slot.value.getLong();
                        keys.add(new Long(key));
                     } else {
                        StringBuffer buffer = slot.value.getStringBuffer();
                        if(buffer == null) {
                           return win.runtimeError("snmpSend: bad3 key value  " + index + " in keys varbind");
                        }

                        for(int c = 0; c < buffer.length(); ++c) {
                           keys.add(new Long(buffer.charAt(c)));
                        }
                     }
                  } else {
                     if(!win.resolveLong(keysArg, value)) {
                        return win.runtimeError("snmpSend: bad key value single var=key or constant-key=["
                              + win.evalOperand(keysArg, false) + "]");
                     }

                     keys.add(new Long(value[0]));
                  }
               }
            }

            Long requestType = CtrlWin.getLongAt(0, args);
            if(requestType != null) {
               int type = requestType.intValue();
               // Types 8 and 6 pass this check but reach the switch's default branch and end as a
               // runtime error.
               if(type == 1 || type == 4 || type == 2 || type == 8 || type == 6 || type == 5) {
                  String valuesArg = win.getArg(3);
                  VariableList setValues;
                  // Set (4) and trap (5) need a '^' array of values; element i of that array is
                  // paired with object i.
                  if(type == 4 || type == 5) {
                     if(valuesArg == null || valuesArg.length() < 2 || valuesArg.charAt(0) != '^') {
                        return win.runtimeError("snmpSend: SET/TRAP bad setvalues");
                     }

                     setValues = win.getVarArray(valuesArg, false);
                     if(setValues == null) {
                        return win.runtimeError("snmpSend: SET/TRAP bad setvalues");
                     }
                  } else {
                     // For get types the fourth argument is optional; if present it must be a '^'
                     // array and is passed to simulate as resultIndexes.
                     if(valuesArg != null) {
                        if(valuesArg.length() < 2 || valuesArg.charAt(0) != '^') {
                           return win.runtimeError("snmpSend: GET/GET-NEXT bad resultindexes");
                        }

                        resultIndexes = win.getVarArray(valuesArg, false);
                        if(resultIndexes == null) {
                           return win.runtimeError("snmpSend: GET/GET-NEXT bad resultindexes");
                        }
                     }

                     setValues = null;
                  }

                  switch(type) {
                  case 1:
                  case 2:
                  case 4:
                  case 5:
                     Variant response = new Variant();
                     response.children = new Vector(3, 1);
                     // Advances the shared id counter under the class lock.
                     nextId();
                     Vector mibObjects = new Vector(10, 20);
                     int requestStatus = 4;

                     for(int i = 0; i < objectNames.size(); ++i) {
                        String name = "";
                        int dot = -1;
                        String suffix = "";
                        String entry = (String)objectNames.elementAt(i);
                        if(entry != null) {
                           name = new String(entry);
                           // A name whose second character is not '.' is split at its first dot.
                           // For example "ifDescr.1" becomes the object "ifDescr" with the suffix
                           // "1".
                           if(name.length() >= 2 && name.charAt(1) != '.') {
                              dot = name.indexOf(46);
                           }

                           if(dot != -1) {
                              suffix = name.substring(dot + 1);
                              name = name.substring(0, dot);
                           }
                        }

                        MibObject mibObject;
                        // A name whose second character is '.' is taken as a literal OID such as
                        // "1.3.6", with no object lookup. Any other name must resolve through
                        // BlockCommands.findObject, or the whole request ends with a single
                        // "error" entry and status 4.
                        if(name.length() < 2 || name.charAt(1) != '.') {
                           name = name.trim();
                           if(name.equals("") || (mibObject = BlockCommands.findObject(name, win)) == null) {
                              win.scrollPos = 4;
                              System.out.println("bad mibobject [" + name + "]");
                              Variant error = new Variant("error");
                              response.children.add(error);
                              win.stack[win.stackTop] = response;
                              return true;
                           }
                        } else {
                           mibObject = null;
                        }

                        mibObjects.add(mibObject);
                        String fullOid;
                        // Built from the owner's path, the object's oid and any suffix. For
                        // example, a path "1.2", an oid "3", the suffix "1" and the keys [97, 98]
                        // give "1.2.3.1.97.98".
                        if(name.length() >= 2 && name.charAt(1) == '.') {
                           fullOid = new String(name);
                        } else {
                           String base = mibObject.owner.path + "." + mibObject.oid;
                           fullOid = dot != -1 ? base + "." + suffix : base;
                        }

                        for(int k = 0; k < keys.size(); ++k) {
                           long key = (Long)keys.elementAt(k);
                           fullOid = fullOid + "." + key;
                        }

                        int oidLength = NetTextUtil.parseDottedLongs(oid, fullOid);
                        if(type != 4 && type != 5) {
                           if(simulate != 0) {
                              Variant reply = SnmpPacketBuilder.simulate(mibObject, device.deviceType, type, oid, oidLength, resultIndexes, null, status);
                              // Once any object reports status 3, the request keeps 3; otherwise
                              // the request takes the latest object's status.
                              requestStatus = requestStatus == 3 ? 3 : status[0];
                              response.children.add(reply);
                           }
                        } else {
                           // Looked up by the object's position, so a values array shorter than
                           // the object list produces "error" entries for the objects past its
                           // end.
                           ValueSlot setValue = setValues.getVar(i);
                           if(setValue != null && setValue.value != null) {
                              if(simulate != 0 && type != 5) {
                                 Variant reply = SnmpPacketBuilder.simulate(mibObject, device.deviceType, type, oid, oidLength, resultIndexes, setValue.value, status);
                                 requestStatus = status[0];
                                 // A set that fails stops the loop at the current object, and its
                                 // reply is not added.
                                 if(requestStatus != 1) {
                                    break;
                                 }

                                 response.children.add(reply);
                              }
                           } else {
                              ServerConfig.logError("not enough vars for set, no var [" + i + "]");
                              Variant error = new Variant("error");
                              response.children.add(error);
                              requestStatus = 4;
                           }
                        }
                     }

                     // Only simulated requests other than traps count as a successful exchange.
                     // The UP message and the device refresh happen only when "!commOK" changes to
                     // 1.
                     if(simulate != 0 && type != 5) {
                        Long commOk = ServerConfig.getVarLong(device.bindings, "!commOK");
                        if(commOk == null || commOk.intValue() != 1) {
                           ServerConfig.setVarLong(device.bindings, "!commOK", 1L);
                           NetTools.showDevice(device);
                           NetTools.postMessage(device.name, "SNMP Communication Status is UP", 3);
                        }

                        // Any final status other than 1 resets the status of every object touched;
                        // literal OIDs have no object.
                        if(requestStatus != 1) {
                           for(int j = 0; j < mibObjects.size(); ++j) {
                              if(mibObjects.elementAt(j) != null)
                                 ((MibObject)mibObjects.elementAt(j)).cursor = 0;
                           }
                        }
                     } else {
                        // Without simulation, and always for traps, any replies are discarded and
                        // replaced by a single "timeout" entry with status 0. The DOWN message is
                        // posted only when "!commOK" changes to 0.
                        requestStatus = 0;
                        response = new Variant();
                        response.children = new Vector(10, 1);
                        Variant timeout = new Variant("timeout");
                        response.children.add(timeout);
                        Long commOk = ServerConfig.getVarLong(device.bindings, "!commOK");
                        if(commOk == null || commOk.intValue() != 0) {
                           ServerConfig.setVarLong(device.bindings, "!commOK", 0L);
                           NetTools.showDevice(device);
                           NetTools.postMessage(device.name, "SNMP Communication Status is DOWN", 0);
                        }
                     }

                     // The result is stored only if the window is still open and running; a window
                     // that closed or finished meanwhile gets a false return and an unchanged
                     // stack.
                     if(win != CtrlWin.lastClosed && !win.finished) {
                        win.scrollPos = requestStatus;
                        win.stack[win.stackTop] = response;
                        return true;
                     }

                     return false;
                  default:
                     return win.runtimeError("snmpSend: bad SNMP request type=".concat(String.valueOf(type)));
                  }
               }
            }

            result = win.runtimeError("snmpSend: bad request type");
         } else {
            result = win.runtimeError("snmpSend: no/bad objects operand");
         }
      }

      return result;
   }
}
