package com.ralnoro.emi.framework.plugin.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

// helper thread that collects the output of a forked process line by line.
class StreamEater extends Thread {

    private static Log log = LogFactory.getLog(StreamEater.class);

    private InputStream is;

    /**
     * StringBuffer because the text is filled by this thread and read by another through getText.
     */
    private StringBuffer text = new StringBuffer();

    private volatile boolean giveUp = false;
    
    /**
     * Shared counter only used for thread names; the increment is not synchronized.
     */
    static private long id = 0;

    StreamEater(InputStream is) {
    
        this.is = is;
        
        this.setName("StreamEater-" + ++id);
        
    }

    @Override
    public void run() {
    
        InputStreamReader isr;
        
        try {
        
            isr = new InputStreamReader(is);

        BufferedReader br = new BufferedReader(isr);

        /*
         * the while loop below reads each line of the stream and appends it to a string buffer. this runs in its
         * own thread so the stream keeps being drained and the writing process does not block on a full pipe.
         */

        String line = null;

        try {

            // The flag is checked only between lines, so giveUp takes effect after the next line
            // arrives or the stream ends.
            while (!giveUp && (line = br.readLine()) != null)
                text.append(line + "\n");

            }
        catch (java.io.IOException ioEx) {
            // Just log it as debug
            log.debug("Error reading stream: " + ioEx);
        }
        }
        finally {
        
            // While usually closed when the stream ends, we may be ending early, so make sure the stream is closed
            try {
                // Closing here also covers the early exit after giveUp.
                is.close();
            }
            catch (IOException ioe) {}
            
        }

    }

    public String getText() {
        return text.toString();
    }

    public void giveUp() {
        giveUp = true;
    }
}
