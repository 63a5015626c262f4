/*
 * Wraps a Writer so that string writes never throw and add to a running byte total, which
 * RollingWriter reads to decide when to start a new file. Only the first IO error is logged; later
 * ones are dropped silently.
 */
package com.alsarel.connector.util;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.Writer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CountingQuietWriter extends FilterWriter {

    protected long count;
    protected boolean firstTime = true;
    private static Logger log = LoggerFactory.getLogger(CountingQuietWriter.class);

    public CountingQuietWriter(Writer writer) {
        super(writer);
    }

    @Override
    public void write(String string) {
        try {
            if (string != null) {
                out.write(string);
                // Added only after a successful write, measured in the platform default charset.
                count += string.getBytes().length;
            }
        } catch (IOException e) {
            error(e);
        }
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    private void error(Exception e) {
        if (firstTime) {
            log.error("Write failure. {}\n", e.getMessage());
            firstTime = false;
        }
    }

}
