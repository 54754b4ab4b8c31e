/*
 * Scans listening TCP ports and running processes on macOS. findOpenPorts runs lsof and maps each
 * process id to the set of ports it listens on, and findProcesses runs ps and maps each process id
 * to its parent id and command. Both consume the header and then parse one row at a time. When
 * output ends or an I/O error is logged, they return whatever they have collected.
 */
package com.privavik.codetogether.ports;

import com.privavik.codetogether.CodeTogetherCore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

class OSXProcessService extends AbstractProcessService {

    @Override
    protected Map<Integer, Set<Integer>> findOpenPorts() {
        Map<Integer, Set<Integer>> result = new HashMap<>();
        // -i selects internet sockets, -iTCP with -sTCP:LISTEN narrows this to listening TCP
        // sockets, -a makes the selections combine with AND, and -P keeps ports numeric so they
        // parse as integers.
        ProcessBuilder builder = new ProcessBuilder("/usr/sbin/lsof", "-aPi", "-iTCP", "-sTCP:LISTEN");

        // Redirect stderr so we don't need to handle it
        builder.redirectErrorStream(true);

        // Start the process
        try {
            Process p = builder.start();

            BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
            // The first read discards the column header before the loop.
            String line = r.readLine();
            while (true) {
                line = r.readLine();
                if (line == null) {
                    return result;
                }
                line = line.trim();

                // Example output of lsof:
                // COMMAND     PID    USER   FD   TYPE   DEVICE SIZE/OFF NODE NAME
                // Google    10307    user   59u  IPv4 0x9d9116e3ba16c523      0t0  TCP 127.0.0.1:50577 (LISTEN)
                if (line.startsWith("COMMAND"))
                    continue;
                            
                try
                {
                    int count = 0;
                    StringTokenizer str = new StringTokenizer(line);
                    Integer nPid = null;
                    Integer nPort = null;
                    while (str.hasMoreElements())
                    {
                        count++;
                        String next = str.nextToken();
                        
                        if (count == 2)
                        {
                            try
                            {
                                // A non-numeric PID token leaves nPid null, so the row is dropped
                                // without logging.
                                nPid = Integer.parseInt(next.trim());
                            }
                            catch (Exception e)
                            {
                                //ignore 
                            }
                        }
                        
                        if (count == 9)
                        {
                            if (next.indexOf(":") >= 0)
                            {
                                String port = next.substring(next.lastIndexOf(":")+1);
                                try
                                {
                                // A port that does not parse leaves nPort null and the row is
                                // dropped in the same way.
                                nPort = Integer.parseInt(port);
                                }
                                catch (Exception e)
                                {
                                    //ignore 
                                }
                            }
                        }
                    }
                    // Both values must have parsed, and ports collect per pid in a set, so the
                    // same port seen twice is stored once.
                    if (nPid != null  && nPort != null)
                    {
                        Set<Integer> ports = result.get(nPid);
                        if (ports == null)
                        {
                            ports = new HashSet<Integer>();
                            result.put(nPid, ports);
                        }
                        ports.add(nPort);
                    }
                }
                catch (Exception e)
                {
                    // Any other exception in the row is logged and only that row is skipped.
                    CodeTogetherCore.log("Unable to parse processes from [" + line + "]", e);
                }
            }

        } catch (IOException e) {
            // An I/O failure is logged and the map built so far is returned.
            CodeTogetherCore.log(e);
        }

        return result;
    }
    @Override
    protected Map<Integer, ProcessDetails> findProcesses() {
        // Lists pid, ppid and command for processes including those without a terminal; the header
        // line is read and discarded first.
        ProcessBuilder builder = new ProcessBuilder("/bin/ps", "-xo", "pid,ppid,comm");

        // Redirect stderr so we don't need to handle it
        builder.redirectErrorStream(true);

        // Start the process
        Map<Integer, ProcessDetails> processes = new HashMap<>();
        try {
            Process p = builder.start();

            BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line = r.readLine();
            while (true) {
                line = r.readLine();
                if (line == null) {
                    return processes;
                }
                line = line.trim();

                // pid ppid command
                try {
                    // Each split takes the text up to the first space and trims the rest: 1 0
                    // /sbin/launchd gives pid 1, ppid 0 and command /sbin/launchd, and inner
                    // spaces stay in the command.
                    int loc = line.indexOf(' '); // pid
                    if (loc > 0) {
                        int pid = Integer.parseInt(line.substring(0, loc).trim());
                        line = line.substring(loc + 1).trim();
                        loc = line.indexOf(' '); // ppid
                        if (loc > 0) {
                            int ppid = Integer.parseInt(line.substring(0, loc).trim());
                            String comm = line.substring(loc + 1).trim();
                            ProcessDetails details = new ProcessDetails(pid, ppid, comm);
                            // A repeated pid replaces the earlier entry.
                            processes.put(pid, details);
                        }
                    }
                } catch (Exception e) {
                    CodeTogetherCore.log("Unable to parse processes from [" + line + "]", e);
                }
            }

        } catch (IOException e) {
            // If ps cannot be started or read, the failure is logged and the rows parsed so far
            // are returned.
            CodeTogetherCore.log(e);
        }

        return processes;
    }

}
