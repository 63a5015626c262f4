/*
 * Writes text to a numbered sequence of files, name.0.ext, name.1.ext and so on, through a
 * buffered, charset-aware chain that ends in a CountingQuietWriter. Writes never switch files
 * themselves: the caller calls rollover between writes, and a new file is opened only once the
 * current one's byte count has reached maxFileSize. setFile must be called before any write, and
 * each call to it takes the next index.
 */
package com.alsarel.connector.util;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.apache.commons.io.Charsets;

public class RollingWriter {

    /**
     * The line separator of the underlying OS.
     */
    public static final String LINE_SEP = System.getProperty("line.separator");

    /**
     * The name of the output file.
     */
    protected String fileName = null;

    /**
     * Charset name for the output; when null, as with the default constructor, the platform
     * default charset is used.
     */
    protected String charset;

    /**
     * The size of the IO buffer. Default is 256K.
     */
    protected int bufferSize = 256 * 1024;

    /**
     * The maximum size that the output file is allowed to reach before being
     * rolled over to backup files.
     *
     * '10MB' default.
     */
    protected long maxFileSize = 10 * 1024 * 1024;

    /**
     * The index of the next rolling file.
     */
    private int nextRollover = 0;

    /**
     * Counting wrapper over the current file; null until setFile succeeds.
     */
    protected CountingQuietWriter qw = null;

    public RollingWriter() {
    }

    public RollingWriter(String charset, long maxFileSize) {
        this.charset = charset;
        this.maxFileSize = maxFileSize;
    }

    public RollingWriter(int bufferSize) {
        setBufferSize(bufferSize);
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    public long getMaxFileSize() {
        return maxFileSize;
    }

    public void setMaxFileSize(long maxFileSize) {
        this.maxFileSize = maxFileSize;
    }

    /**
     * Close the underlying <code>java.io.Writer</code>.
     */
    public void close() {
        if (qw != null) {
            try {
                qw.close();
            } catch (IOException e) {
                if (e instanceof InterruptedIOException) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    public void setFile(String fileName) throws IOException {
        reset();
        FileOutputStream os = new FileOutputStream(Utils.getIndexedFileName(fileName, nextRollover++));
        Writer fw = new OutputStreamWriter(os, Charsets.toCharset(charset));
        fw = new BufferedWriter(fw, bufferSize);
        setQWForFiles(fw);
        this.fileName = fileName;
    }

    public void write(String str) {
        qw.write(str);
    }

    public void writeln(String str) {
        qw.write(str);
        qw.write(LINE_SEP);
    }

    public void newLine() {
        qw.write(LINE_SEP);
    }

    public void rollover()  {
        if (qw != null) {
            // The count covers strings handed to the writer, including text still held in the
            // buffer, so it can run ahead of the file on disk.
            long size = qw.getCount();
            if (size >= maxFileSize) {
                try {
                    // setFile resets first, so a failure here leaves qw null and later writes fail
                    // until setFile succeeds; on success the fresh CountingQuietWriter starts its
                    // count at zero.
                    setFile(fileName);
                } catch (IOException e) {
                    if (e instanceof InterruptedIOException) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }
    }

    protected void setQWForFiles(Writer writer) {
        qw = new CountingQuietWriter(writer);
    }

    protected void reset()  {
        close();
        qw = null;
        fileName = null;
    }

}
