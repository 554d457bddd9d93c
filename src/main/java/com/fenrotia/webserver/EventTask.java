/*
 * Runs one deferred job chosen by a task code, with up to three object arguments and an int whose
 * meaning depends on that code. Depending on the code, it opens the startup or login scripts, runs
 * the periodic tick, writes log entries, closes or removes a client, or registers or drops a
 * monitor agent. Any other code does nothing. The static running flag and pollCount are shared by
 * every tick task.
 */
package com.fenrotia.webserver;

import java.util.Vector;

public final class EventTask
    implements Runnable
{
    /**
     * Counts ticks since the last resource poll: it climbs from 0 to 11 across eleven ticks, so
     * ResourceMonitor.poll runs on every twelfth tick.
     */
    public static int pollCount = 0;
    /**
     * True while a tick's work runs; a tick that finds it set skips the work instead of
     * overlapping.
     */
    public static boolean running = false;
    int taskCode;
    Object arg1;
    Object arg2;
    Object arg3;
    int intArg;

    /**
     * The casts in run assume each argument has the type its task code expects; a mismatch throws
     * ClassCastException when the task runs.
     */
    public EventTask(int taskCode, Object arg1, Object arg2, Object arg3, int intArg)
    {
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.arg3 = arg3;
        this.intArg = intArg;
        this.taskCode = taskCode;
    }

    @Override
    public final void run()
    {
        switch(taskCode)
        {
        case 0:
            CtrlWin.openWindow("@sys\\startupscripts.scr", null, null, null, null, null, null, true, 0, null);
            break;

        case 2:
            // periodic tick: stop when the running marker is gone, then expire clients and timers
            if(!ServerConfig.initialized && !FileUtil.exists("@exe/running.txt"))
            {
                System.out.println("Stoppping " + ServerConfig.appName + " service by signal");
                System.exit(0);
            }
            if(!running)
            {
                running = true;
                try
                {
                    WebClient.expireIdleClients();
                    WebClient.tickWindowTimers();
                    if(pollCount > 10)
                    {
                        pollCount = 0;
                        ResourceMonitor.poll();
                    } else
                    {
                        pollCount++;
                    }
                } finally
                {
                    // Cleared in finally so that an exception in one tick does not leave every
                    // later tick skipped.
                    running = false;
                }
            }
            break;

        case 3:
            ServerLog.log((String)this.arg1, (String)this.arg2, intArg);
            break;

        case 4:
            WebClient clientToClose = (WebClient)arg1;

            // Only the task that actually unregisters the client closes its session, so a client
            // that is already gone is not closed again.
            if (WebClient.unregister(clientToClose))
            {
                clientToClose.closeSession(false, true);
                break;
            }
            break;

        case 5:
            CtrlWin.openWindow("@sys\\login.scr", "@sys\\login.dlg", null, (WebClient) arg1, null, null, null, false, 0, null);
            break;

        case 6:
            AgentSession eventAgent = (AgentSession) arg1;
            if (AgentSession.agents == null) {
                AgentSession.agents = new Vector(12, 10);
            }
            AgentSession.agents.add(eventAgent);
            // The monitor script gets one "par" list holding name, secure as 1 or 0, port,
            // address, login, host and an empty string, in that order.
            Vector vevent = new Vector(1, 1);
            VariableList par = new VariableList("par");
            vevent.add(par);
            par.add(new ValueSlot(new Variant(eventAgent.name)));
            par.add(new ValueSlot(new Variant(eventAgent.secure  ? 1 : 0)));
            par.add(new ValueSlot(new Variant(eventAgent.port)));
            par.add(new ValueSlot(new Variant(eventAgent.address)));
            par.add(new ValueSlot(new Variant(eventAgent.login)));
            par.add(new ValueSlot(new Variant(eventAgent.host)));
            par.add(new ValueSlot(new Variant("")));
            eventAgent.window = CtrlWin.openWindow("@sys\\monitoragent.scr", null, null, null, null, vevent, null, true, 0, null);
            break;

        case 7:
            AgentSession oldAgent = (AgentSession) arg1;
            if (AgentSession.agents != null) {
                for (int i = 0; i < AgentSession.agents.size(); i++) {
                    // Agents are matched by identity; the first match is removed and closed, then
                    // the loop stops.
                    if ((AgentSession) AgentSession.agents.elementAt(i) == oldAgent) {
                        AgentSession.agents.remove(i);
                        oldAgent.close();
                        // notify open agent configuration windows
                        Vector conf = CtrlWin.findWindows("@sys/confagent.scr");
                        ControlEvent evevent = new ControlEvent(null, null, null, null, 334, -1, -1, -1, -1, -1, "CLICK", null);
                        for (int j = 0; j < conf.size(); j++) {
                            ((CtrlWin)conf.elementAt(j)).postEvent(evevent);
                        }
                        break;
                    }
                }
            }
            break;

        case 8:
            ServerLog.logFull((String)this.arg1, (String)arg2, intArg, null, null, null, (UserAccount)arg3);
            break;
            
        case 9:
            WebClient.remove((WebClient)this.arg1, false);
            break;


        default:
            break;
        }
    }
}
