/*
 * Starts a platform-specific script from the bin folder under the SASEVCommon base directory, and
 * checks whether such a script is running. runScript hands the command and working directory to a
 * started JobThread without waiting. isScriptRunning searches live processes through Sigar. Both
 * methods lock the class.
 */
package com.ralnoro.emi.framework.plugin.common;

import com.ralnoro.emi.framework.common.SASEVCommon;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hyperic.sigar.Sigar;
import org.hyperic.sigar.SigarException;
import org.hyperic.sigar.ptql.ProcessFinder;

public class ScriptRunner {
    
    private static Log log = LogFactory.getLog(ScriptRunner.class);
    
    public synchronized static boolean runScript(SASEVCommon sasev, String baseName) {
    
        List<String> cmd = new ArrayList<String>();
        
        log.info("Running EMI [" + sasev.getMode() + "] script [" + baseName + "]...");
        
        File workDir = SASEVCommon.canonicalFile(sasev.getBaseDir(), "bin");
        
        // For example, baseName "start" gives "start.bat" on Windows and "start.sh" elsewhere;
        // isScriptRunning uses the same rule.
        String scriptName = baseName + (SASEVCommon.isWindows() ? ".bat" : ".sh");
        
        File scriptFile = SASEVCommon.canonicalFile(workDir, scriptName);
        
        if ( scriptFile.exists() ) {
        
            if (SASEVCommon.isWindows()) {
        
                // Batch files run through the command interpreter, so the command becomes cmd, /c,
                // path.
                cmd.add("cmd");
                cmd.add("/c");
        
            }
        
            cmd.add(scriptFile.getAbsolutePath());
        
            JobThread jobThread = new JobThread(cmd, workDir);
            
            jobThread.start();
        }
        else {
            log.error("The script [" + scriptFile + "] could not be run because it does not exist");
        }
        
        // Also returned when the script is missing; only the log tells these apart.
        return true;
    
    }
    
    public synchronized static boolean isScriptRunning(SASEVCommon sasev, String baseName) {
        
        boolean jobRunning = false;
        
        Sigar sigar = new Sigar();
        
        try {
        
            String scriptName = baseName + (SASEVCommon.isWindows() ? ".bat" : ".sh");
            
            long[] pids;
            
            // Matches any process with an argument containing the script name, e.g.
            // "Args.*.ct=start.sh".
            pids = ProcessFinder.find(sigar, "Args.*.ct=" + scriptName);
            
            jobRunning = (pids.length > 0);
        
        }
        catch ( SigarException sigEx ) {
        
            log.warn("Unable to determine if script is running", sigEx);
            
        }
        finally {
            // Runs on every path; after a SigarException the result stays false.
            sigar.close();
        }
        
        return jobRunning;
        
    }
    
}
