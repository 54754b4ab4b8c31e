/*
 * Finds which local processes listen on TCP ports on Linux by running ss and ps and parsing their
 * text output. findOpenPorts maps each process id to the port numbers it listens on, and
 * findProcesses maps each process id to its parent id and command; the two share no state. Each
 * method reads the tool's output line by line and skips the header. It logs and skips any row it
 * cannot parse, so one bad row never aborts the scan.
 */
package com.privavik.codetogether.ports;

import com.privavik.codetogether.CodeTogetherCore;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public class LinuxProcessService extends AbstractProcessService {

    @Override
    protected Map<Integer, Set<Integer>> findOpenPorts() {
        Map<Integer, Set<Integer>> result = new HashMap<>();
        
        // ss is looked for in /usr/bin first, then in /bin; if neither exists the problem is
        // logged and an empty map is returned instead of failing.
        File file = new File("/usr/bin/ss");
        if (!file.exists()) {
            file = new File("/bin/ss");
        }
        if (!file.exists()) {
            CodeTogetherCore.log("Unable to find ss command to find open ports");
            return result;
        }
        // -t and -u list TCP and UDP sockets, -n keeps ports numeric, -l limits the list to
        // listening sockets and -p adds the owning process; only tcp rows are kept below.
        ProcessBuilder builder = new ProcessBuilder(file.getAbsolutePath(), "-tunlp");

        // Redirect stderr so we don't need to handle it
        builder.redirectErrorStream(true);

        // Start the process
        try {
            Process p = builder.start();

            BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
            // The first read consumes the column header before the loop starts.
            String line = r.readLine();
            while (true) {
                line = r.readLine();
                if (line == null) {
                    // End of output returns everything collected so far.
                    return result;
                }
                line = line.trim();

                // Example output of ss -tunlp:
                // Netid      State      Recv-Q       Send-Q                                  Local Address:Port                                 Peer Address:Port
                // tcp        LISTEN     0            5                                             127.0.0.1:631                                           *:*         users:(("cupsd",pid=1275,fd=7))
                // tcp        LISTEN     0            5                                                   ::1:631                                        [::]:*         users:(("cupsd",pid=1275,fd=6))
                // udp        UNCONN     0            0                                           127.0.0.1:323                                           *:*         users:(("chronyd",pid=889,fd=5))
                
                if (line.startsWith("Netid"))
                    continue;
                
                // UDP rows such as the chronyd one are dropped, so only TCP listeners reach the
                // parser.
                if (!line.startsWith("tcp"))
                    continue;
                            
                try
                {
                    StringTokenizer str = new StringTokenizer(line);
                    String port = null;
                    String pid = null;
                    int count = 0;
                    while (str.hasMoreElements())
                    {
                        count++;
                        String next = str.nextToken();
                        
                        if (count == 5)
                        {
                            if (next.indexOf(":") >= 0)
                            {
                                port = next.substring(next.lastIndexOf(":")+1);
                            }
                        }
                        if (count == 7)
                        {
                            // users:(("cupsd",pid=1275,fd=6))
                            if (next.indexOf("pid") >= 0)
                            {
                                // From users:(("cupsd",pid=1275,fd=7)) this keeps 1275,fd=7)), and
                                // the comma cut then leaves 1275; the parenthesis cut covers a pid
                                // that ends the field.
                                pid = next.substring(next.indexOf("pid=")+4);
                                if (pid.indexOf(",") >= 0)
                                    pid = pid.substring(0, pid.indexOf(","));
                                if (pid.indexOf(")") >= 0)
                                    pid = pid.substring(0, pid.indexOf(")"));
                            }
                        }
                    }
                    // Rows missing either value are skipped, and a non-numeric value throws
                    // NumberFormatException, which the catch below logs.
                    if (port != null && pid != null)
                    {
                        Integer nPid = Integer.parseInt(pid);
                        Integer nPort = Integer.parseInt(port);
                        // Ports collect per process in a set, so cupsd listening on 631 for both
                        // IPv4 and IPv6 is stored once as {631}.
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
                    CodeTogetherCore.log("Unable to parse processes from [" + line + "]", e);
                }
            }

        } catch (IOException e) {
            // If the command cannot be started or read, the failure is logged and the map built so
            // far is returned.
            CodeTogetherCore.log(e);
        }

        return result;
    }

    @Override
    protected Map<Integer, ProcessDetails> findProcesses() {
        // -x includes processes without a controlling terminal, and -o pid,ppid,comm gives three
        // columns with the command last; if /bin/ps is missing, start throws and the empty map is
        // returned after logging.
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
                    // Each split takes the text up to the first space and trims the rest, so
                    // padding between columns is tolerated: 1275 1 /usr/sbin/cupsd gives pid 1275,
                    // ppid 1 and command /usr/sbin/cupsd, and the command keeps any inner spaces.
                    int loc = line.indexOf(' '); // pid
                    if (loc > 0) {
                        int pid = Integer.parseInt(line.substring(0, loc).trim());
                        line = line.substring(loc + 1).trim();
                        loc = line.indexOf(' '); // ppid
                        // A row with nothing after the ppid has no space left and produces no
                        // entry.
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
