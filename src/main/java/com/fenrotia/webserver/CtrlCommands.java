package com.fenrotia.webserver;

import com.fenrotia.android.FenroTiaBridge;

import java.util.Vector;

//------------------------------
public final class CtrlCommands
{

/**
 * 
 * @param v ValueSlot  - operand
 * @return Object  - longs, string buffer or doubles of the operand, or null
 */
   static Object getOperandValue(final ValueSlot v)
   {
   // Returns null when the operand is none of long, string or double type.
   Object data = null;
   
   if (v.value.isLongType())
   		data = v.value.getLongs();
   else if (v.value.isStringType())
   		data = v.value.getStringBuffer();
   else if (v.value.isDoubleType())
   		data = v.value.getDoubles();
   		
   return data;
   }//getOperandValue()
   

/**
 * start agent
 * @param win CtrlWin  - calling window
 * @return boolean  - true on success, else result of runtimeError
 */
  static boolean startAgent(final CtrlWin win)
    {
    String sop = win.getArg(0);
    int nret = 0;
    // The operand names a variable array holding the agent parameters in fixed positions.
    if (sop == null)
			{
            return win.runtimeError("startAgent bad operand=" + sop);
			}
        
        else
        	{ // get 7 parameters from vararray
        	VariableList nl = win.getVarArray(sop, false);
            // Seven entries are read, indexes 0 to 6.
            if (nl == null || nl.size() < 7)
               return win.runtimeError("startAgent bad operand=" + sop);
            
                    
            String sdevId =  nl.getVar(0).value.getString();
            int nacctId = (int) nl.getVar(1).value.getLong();
            int nagentPort = (int) nl.getVar(2).value.getLong();
            String sagentIp = nl.getVar(3).value.getString();
            String sSecKey = nl.getVar(4).value.getString();
            String sackIp = nl.getVar(5).value.getString();
            String scmd = nl.getVar(6).value.getString();
            
            if (sdevId == null || sackIp == null || scmd ==null)
            	{
                return win.runtimeError("startAgent params in argvar");
                
            	}
            
          // An existing session is looked up by device id, account flag, port and ack address.
          AgentSession agses = AgentSession.findAgent(sdevId, 
          												nacctId != 0, 
          												nagentPort, 
          												sackIp);
            
          // STOP posts an end task (code 7) for the found session and returns 1 without any
          // liveness check; with no session it does nothing and returns 0.
          if (scmd.equals("STOP"))
				{
                if (agses != null)
                    FenroTiaBridge.postTask(new EventTask(7, agses, null, null, 0));
            	win.stack[win.stackTop] = new Variant(agses != null ? 1L : 0L);
              return true;
				}
            
		  //if found already, check if it is alive
             
          if (agses != null     && 
              agses.agentServer != null && 
              agses.agentServer.connected == true &&
              agses.agentServer.writer != null &&  
              agses.agentServer.alive == true)
          		{//agses found
          		// The ALIVE probe carries this server's latitude and longitude.
          		String sbuf = "ALIVE:DSC=" + WebServerAgent.latitude + 
                              "," + WebServerAgent.longitude + ":";
                 String sendStr = "/COM=" + sbuf + ":MPR=" + agses.agentServer.mprId + "\r\n";
               
						 try
            				{//try
							
            				agses.agentServer.writer.println(sendStr);
                                 
            				// The writer throws no IOException, so write failures show only
            				// through checkError.
            				if (agses.agentServer.writer.checkError())
                                  throw new Exception("ALIVE check failed by checkError");
            				nret = 1;
							
            				}//try
            			catch(Exception ex)
                            {//catch
            				// Marking the session disconnected makes the next call start a new
            				// agent.
            				agses.agentServer.connected  = false;
            				String serr = "'ALIVE' check connection to Master-NMS failed=" + ex.getMessage();
            				System.out.println(serr);
							NetTools.postMessage("server", serr, 0);
                    		nret = 0;
								
            				}//catch
                        
          		}//if ))
            
			else
				{//try to launch agent
            	// A stale session's server link is closed before a replacement is opened.
            	if (agses != null && agses.agentServer != null)
                	{//agses.agentserver
                	agses.agentServer.close(false);
               		}//agses.agent server
 				
 				AgentSession newses = new AgentSession(nagentPort, 
                                                        sagentIp, 
                                                        sSecKey, 
                                                        nacctId != 0,
                                                        sdevId, 
                                                        sackIp);
                
                if (newses.agentServer	!= null && 
               			newses.agentServer.connected == true)
                	{//newses.agentserver
                	// Task code 6 starts the new session; the old one is ended only after the new
                	// one connected.
                	EventTask ev = new EventTask(6, newses, null, null, 0);
                	FenroTiaBridge.postTask(ev);
                	
                	if (agses != null) //end old agent session
                    	{
                        ev = new EventTask(7, 
                    		                agses, 
                    		                null, 
                    		                null, 
                    		                0);
                        FenroTiaBridge.postTask(ev);
                    	}//end old agent,
                    
                    //if result is new agent connnection, report OK
                	nret = 1;
                	}//newses.agent server
                else
					    { //cannot connect
					    // On STARTUP the session is started even without a connection; otherwise
					    // it is closed.
					    if (scmd.equals("STARTUP") == true)   
					          {//agent must start
								EventTask ev = new EventTask(6, newses, null, null, 0);
                          	    FenroTiaBridge.postTask(ev);
						      }//must follow
						else
					         newses.close();
                        nret = 0;
                    } //cannot connect
					
    		}//try to launch agent
                
      // Runtime failures still return true; the caller reads 1 or 0 from the stack top.
      win.stack[win.stackTop] = new Variant(nret);
      return true;
    }
        
  }//startAgent()
  

//-------------------------------------
// open a cli, close it ("cliClose") or send a command to it; result is the cli handle or 0
 static boolean cliOperation(final CtrlWin win)
 	{
    Vector vargs = win.getArgs();
  	// Argument 0 is the cli handle, 0 meaning none opened yet; argument 1 is the command or
  	// "cliClose".
  	Long handleObj = CtrlWin.getLongAt(0, vargs);
    WebEvent ev = null;
    String resPathOrEvent = null;
    Long handleIntObj = null;
    String sop = null;
    int npos = 0;
    VariableList resVarArray = null;
    String commStr = CtrlWin.getStringAt(1, vargs);
    String message = CtrlWin.getStringAt(4, vargs);
    String target = CtrlWin.getStringAt(5, vargs);
    String newresPath = null;
    int nflags = 0;
    CliThread cliobj = null;
 	  if (handleObj == null || commStr == null)
            return win.runtimeError("cliOperation: bad handle/commstr operand");
   
     int cliHandle = (int) handleObj.longValue();
      
               
            sop = win.getArg(2);

            if (sop != null)
            		resVarArray = win.getVarArray(sop, true);

            // Argument 3 is optional flags, default 0.
            handleIntObj = CtrlWin.getLongAt(3, vargs);
            if (handleIntObj != null)
            		{//handle interger
                    nflags = (int) handleIntObj.longValue();
                	}
            else    nflags = 0;
               		
    // With no handle, any command except "cliClose" opens a new cli.
    if (cliHandle == 0 && commStr.equals("cliClose") == false)
 		{//no chandle
 		      
		      // A leading "@" marks a path; only the text up to the first space is resolved, the
		      // rest kept as arguments.
		      if (commStr.startsWith("@") == true)
		      		{//resolve path
		            npos = commStr.indexOf(32);

		            if (npos != -1)
		                  {
		                  resPathOrEvent = FileUtil.resolvePath(commStr.substring(0, npos));
		                  newresPath = resPathOrEvent + commStr.substring(npos);
		                  }
		            else
		                  newresPath = FileUtil.resolvePath(commStr);
		             commStr = newresPath;
		      		}//resolve path
            
            
		   ev = new WebEvent(0, 
                             nflags,
                             commStr, 
                             message, 
                             target, 
                             win, 
                             resVarArray);
		          
			// The cli thread reports back through ev; the window blocks until the event is
			// signalled.
			new CliThread(ev);
		          
		    win.waitEvent(-1);

		    // On return ev.flags holds the new handle and ev.status is 0 on failure.
		    cliHandle = ev.flags;

		    if (ev.status == 0 || cliHandle == 0) //if failed
		          {
		          System.out.println("Error opening cli in main ctrlwin thread, deleteing handle");

		          // A failed open may have registered a slot already, so it is cleared.
		          if (cliHandle != 0)
		               ServerConfig.clearValueSlot(cliHandle);

		           cliHandle = 0;
		          }
		     }//no cli handle 
	else if (commStr.equals("cliClose") == true)
			{//close cli
			  // The handle indexes the slot that stores the cli's event, whose listData is its
			  // thread.
			  ev = (WebEvent) ServerConfig.getValueSlot(cliHandle);
            
			if (ev != null)
				{//handle found
				ev.payload = win;
				ev.extra   = resVarArray;
		            
				CliThread cliobj2 = (CliThread) ev.listData;
          
				if (cliobj2 != null)
				    {//close cli
					cliobj2.close(cliHandle);
					// Waits only when a thread exists; otherwise closing just resets the handle.
					win.waitEvent(-1);
				    }//close cli
				}//handle found
          
				if (ev != null && ev.status == 0)
					{//if failed
					if (ServerConfig.debugEnabled)
					System.out.println("CLI handle is deleted after cliClose");
		        	}//if failed
				// The result is always 0 after a close.
				cliHandle = 0;
        	}//close cli
      else
      		{//default, send commands
            
            ev = (WebEvent) ServerConfig.getValueSlot(cliHandle);
    
			if (ev == null)
				{//event nt found
				System.out.println("cli SEND, handle is not found");
				cliHandle = 0; //error handle
				}//event nt foune
			else
				{//event found
    
                // The stored event is reused to pass the command, flags and arguments to the
                // thread.
                cliobj = (CliThread) ev.listData;
    
                ev.userName = commStr;
                ev.intArg = nflags;
                ev.payload = win;
                ev.extra = resVarArray;
                ev.message = message;
                ev.target = target;
    
			    // The window blocks until the thread completes the command.
			    cliobj.wake();
		        win.waitEvent(-1);
                    
				cliHandle = ev.flags;
                          
				// A failed send discards the handle, so the cli must be reopened.
				if (ev.status == 0) //if failed
					{
					if (ServerConfig.debugEnabled)
						System.out.println("cli SEND, error deleteing handle");
					      
					if (cliHandle != 0)
						ServerConfig.clearValueSlot(cliHandle);
					      	
					cliHandle = 0; //error handle
					}
    			}//event found
      		}//default
            
      win.stack[win.stackTop] = new Variant(cliHandle);
        
    
    return true;
    }
  

}//CtrlCommands
