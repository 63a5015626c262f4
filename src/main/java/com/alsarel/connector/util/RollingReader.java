/*
 * Reads lines across a numbered sequence of files, name.0.ext, name.1.ext and so on, moving to the
 * next file when the current one runs out. setFile must be called before readLine. Each call to
 * setFile opens the next index, since the counter is never reset.
 */
package com.alsarel.connector.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InterruptedIOException;

public class RollingReader {

    protected String fileName = null;
    protected int bufferSize = 8192;
    private BufferedReader reader;
    private int nextRollover = 0;

    public int getBufferSize() {
        return bufferSize;
    }

    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    public void close() {
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {
                if (e instanceof InterruptedIOException) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    public void setFile(String fileName) throws IOException{
        reset();
        FileReader fr = new FileReader(Utils.getIndexedFileName(fileName, nextRollover++));
        reader = new BufferedReader(fr, bufferSize);
        this.fileName = fileName;
    }

    public String readLine() throws IOException {
        String line = reader.readLine();
        // When the current file ends and the next indexed file exists, this switches over and
        // returns that file's first line, or null if it is empty.
        if(line == null && new File(Utils.getIndexedFileName(fileName, nextRollover)).exists()) {
            rollover();
            return reader.readLine();
        }
        return line;
    }

    public void rollover() throws IOException {
        if (reader != null) {
            close();
            setFile(fileName);
        }
    }

    protected void reset()  {
        close();
        reader = null;
        fileName = null;
    }


}
