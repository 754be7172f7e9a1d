/*
 * Waits in its own thread for a process to exit and keeps the exit code for getRC.
 */
package com.ralnoro.emi.framework.plugin.common;

class WorkerProcess extends Thread {
    
    private final Process    process;

    private Integer          rc    = null;
        
    static private long         id = 0;

    WorkerProcess(Process process) {
        this.process = process;
        this.setName("WorkerProcess-" + ++id);
    }

    public Integer getRC() {
        return rc;
    }

    @Override
    public void run() {
        try {
            // rc stays null until exit, or permanently if interrupted.
            rc = this.process.waitFor();
        }
        catch (InterruptedException iEx) {

        }
    }
}
