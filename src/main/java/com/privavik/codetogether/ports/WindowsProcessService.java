/*
 * Finds, on Windows, which TCP ports each process has open and the executable path and parent of
 * each running process, by running system tools and parsing their text output. Port data comes
 * from netstat, and process data comes first from wmic and then from a PowerShell CSV export when
 * wmic is missing or yields nothing. The wmicAvailable flag is shared state: once wmic fails to
 * launch, later calls go straight to PowerShell. Rows that fail to parse are logged and skipped,
 * so a partial map is still returned.
 */
package com.privavik.codetogether.ports;

import com.privavik.codetogether.CodeTogetherCore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public class WindowsProcessService extends AbstractProcessService {
    /**
     * Turned off for good after the first failed wmic launch, so every later lookup skips the wmic
     * attempt.
     */
    private boolean wmicAvailable = true;

    @Override
	protected Map<Integer, Set<Integer>> findOpenPorts() {
		Map<Integer, Set<Integer>> result = new HashMap<>();
		ProcessBuilder builder = new ProcessBuilder("netstat","-ano");
		builder.redirectErrorStream(true);
		try {
			Process process = builder.start();
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			// The first line of netstat output is read and thrown away before the loop starts.
			String line = reader.readLine();
			while(!((line = reader.readLine()) == null)) {
				line = line.trim();
				if(line.toLowerCase().startsWith("proto")) {
					continue;
				}
				// Only TCP rows are kept, so UDP rows and any leftover text are dropped.
				if(!line.toLowerCase().startsWith("tcp")) {
					continue;
				}
				try {
					StringTokenizer tokenizer = new StringTokenizer(line);
					String port = null;
					String pid = null;
					int count = 0;
					while(tokenizer.hasMoreElements()) {
						count++;
						String next = tokenizer.nextToken();
						if(count == 2) {
							if(next.indexOf(":") >= 0) {
								port = next.substring(next.lastIndexOf(":") + 1);
							}
						}
						if(count == 5) {
							pid = next;
						}
					}
					// Rows missing either value are skipped; if a PID or port is not numeric, the
					// error is logged by the catch below.
					if (port != null && pid != null) {
						int pidValue = Integer.parseInt(pid);
						int portValue = Integer.parseInt(port);
						Set<Integer> ports = result.get(pidValue);
						if(ports == null) {
							ports = new HashSet<>();
							result.put(pidValue, ports);
						}
						ports.add(portValue);						
					}
				} catch(Exception e) {
					CodeTogetherCore.log("Unable to parse processes from [" + line + "]", e);
				}
			}
		} catch(IOException e) {
			CodeTogetherCore.log(e);
		}
		return result;
	}

	@Override
    protected Map<Integer, ProcessDetails> findProcesses() {
		Map<Integer,ProcessDetails> processes = new HashMap<>();

        if (wmicAvailable) {
            findProcessesWMIC(processes);
        }

        // PowerShell also runs when wmic ran but produced no rows.
        if (!wmicAvailable || processes.isEmpty()) {
            findProcessesPowerShell(processes);
        }

        if (processes.isEmpty()) {
            CodeTogetherCore.log("Unable to find any processes for automatic port detection");
        }

        return processes;
    }

    protected void findProcessesWMIC(Map<Integer, ProcessDetails> processes) {
        ProcessBuilder builder = new ProcessBuilder("wmic","process","get","executablepath,parentprocessid,processid");
        builder.redirectErrorStream(true);

		try {
			Process process = builder.start();
			try (
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
			    String line = reader.readLine();
                if (null == line) {
                    return;
                }
                // the header line gives the column offsets of the fixed-width output
                line = line.toLowerCase();
                int offsetExec = line.indexOf("executablepath");
                // Each search starts past the previous header, so "processid" is not matched
                // inside "parentprocessid", where it sits at offset 6, which is below the skip of
                // 10.
                int offsetPPID = line.indexOf("parentprocessid", offsetExec + 10);
                int offsetPID = line.indexOf("processid", offsetPPID + 10);
                if (offsetExec != -1 && offsetPPID != -1 && offsetPID != -1) {
                    while(!((line = reader.readLine()) == null)) {
                        // Blank or short rows cannot reach the PID column and are skipped.
                        if (line.length() <= offsetPID) {
                            continue;
                        }
                        try {
                            // The PID runs from its column to the end of the line, and the other
                            // fields sit between adjacent header offsets.
                            int pid = Integer.parseInt(line.substring(offsetPID).trim());
                            int ppid = Integer.parseInt(line.substring(offsetPPID, offsetPID).trim());
                            String comm = line.substring(offsetExec, offsetPPID).trim();
                            ProcessDetails details = new ProcessDetails(pid, ppid, comm);
                            processes.put(pid, details);
                        } catch(Exception e) {
                            CodeTogetherCore.log("Unable to parse processes from [" + line + "]", e);
                        }
                    }
                } else {
                    CodeTogetherCore.log("Unable to parse column offsets from [" + line + "]");
                    return;
                }

			} finally {
			    // Kills wmic whether parsing finished or bailed out early.
			    process.destroyForcibly();
            }
		} catch (Exception e) {
		    String txt = e.toString();
		    // These two messages mean the executable could not be started, which marks wmic as
		    // unavailable without logging; other errors are logged.
		    if (txt.contains("Cannot run program \"wmic\"") || txt.contains("CreateProcess error=2")) {
                wmicAvailable = false;
            } else {
		        CodeTogetherCore.log(e);
            }
		}
		
		if (processes.isEmpty()) {
		    CodeTogetherCore.log("Unable to find any processes when looking for orphans.");
		}
	}

    protected void findProcessesPowerShell(Map<Integer, ProcessDetails> processes) {
        try {
            File tempFile = File.createTempFile("processes", ".csv");
            // The file is deleted straight away so only its unique path is kept for Export-CSV to
            // write.
            tempFile.delete();

            try {
                ProcessBuilder builder = new ProcessBuilder("PowerShell", "-Command",
                        "Get-WmiObject win32_process | Select-Object ProcessID,ParentProcessID,ExecutablePath | Export-CSV \"" + tempFile.getAbsolutePath() + "\"");
                builder.redirectErrorStream(true);
                Process process = builder.start();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    // Output is read to the end before waitFor so the child cannot stall on a full
                    // pipe.
                    while (null != reader.readLine()) {
                        // drain the process output
                    }
                }
                process.waitFor();

                if (tempFile.exists()) {
                    try (BufferedReader reader = new BufferedReader(new FileReader(tempFile))) {
                        String line;
                        while (null != (line = reader.readLine())) {
                            // Lines starting with "#" are type-information lines written by
                            // Export-CSV.
                            if (line.startsWith("#")) {
                                continue;
                            }

                            int loc1 = line.indexOf(",");
                            int loc2 = line.indexOf(",", loc1 + 1);

                            // Lines with fewer than two commas are ignored. The path is everything
                            // after the second comma, so commas inside it stay part of the path.
                            if (loc2 > 0) {
                                try {
                                    String pidTxt = trimQuotes(line.substring(0, loc1));
                                    // Skips the CSV header row.
                                    if ("ProcessID".equals(pidTxt)) {
                                        continue;
                                    }
                                    int pid = Integer.parseInt(pidTxt);
                                    String ppidTxt = trimQuotes(line.substring(loc1 + 1, loc2));
                                    // An empty parent id becomes 0, so a row like
                                    // "\"4\",\"\",\"\"" parses as PID 4, parent 0, empty path.
                                    if (ppidTxt.length() == 0) {
                                        ppidTxt = "0";
                                    }
                                    int ppid = Integer.parseInt(ppidTxt);
                                    String comm = trimQuotes(line.substring(loc2 + 1));

                                    ProcessDetails details = new ProcessDetails(pid, ppid, comm);
                                    processes.put(pid, details);
                                } catch(Exception e) {
                                    CodeTogetherCore.log("Unable to parse processes from [" + line + "]", e);
                                }
                            }
                        }
                    }
                }
            } finally {
                tempFile.delete();
            }
        } catch(Exception e) {
            CodeTogetherCore.log(e);
        }
    }

    /**
     * Trims the text, removes at most one leading and one trailing double quote, then trims again.
     */
    private String trimQuotes(String text) {
	    text = text.trim();
	    if (text.startsWith("\"")) {
	        text = text.substring(1);
        }
        if (text.endsWith("\"")) {
	        text = text.substring(0, text.length() - 1);
        }
        return text.trim();
    }
}
