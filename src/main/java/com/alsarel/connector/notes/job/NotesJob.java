/*
 * Holds the settings of a Notes connector job in one NotesConfig, which getConfig hands out as the
 * same object for callers to fill in. setTempDir puts the temp directory under the target location
 * when none is given, and validate adds Notes checks after the base checks. toProperties writes
 * the Notes settings after the base properties, with null values turned into empty strings.
 */
package com.alsarel.connector.notes.job;

import com.alsarel.connector.job.AbstractJob;
import com.alsarel.connector.notes.util.NotesConfig;
import com.alsarel.connector.util.OrderedProperties;

import java.io.File;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

public class NotesJob extends AbstractJob {
    private static final long serialVersionUID = -667416310934326316L;

    private NotesConfig config = new NotesConfig();

    public NotesJob(String id, String mode) {
        super(NOTES, id, mode);
    }

    public NotesConfig getConfig() {
        return config;
    }

    public File getTempDir() {
        return new File(config.getTempDir());
    }

    /**
     * An empty or null tempDir becomes target plus "temp", so a target of "/data/job1" gives
     * "/data/job1/temp" on a Unix system.
     */
    public void setTempDir(String tempDir) {
        if (StringUtils.isEmpty(tempDir)) {
            config.setTempDir(target + File.separator + "temp");
        } else {
            config.setTempDir(tempDir);
        }
    }

    public String getPrimaryColumn() {
        return config.getPrimaryColumn();
    }

    /**
     * The base checks run first; a job is then rejected if no server is set or if the primary
     * column is null or empty.
     */
    @Override
    public void validate() {
        super.validate();

        if (config.getServer() == null) {
            throw new IllegalArgumentException("Notes source is not properly defined");
        }

        if (StringUtils.isEmpty(getPrimaryColumn())) {
            throw new IllegalArgumentException("Primary fields are not specified in data mapping, or not properly defined");
        }
    }

    /**
     * Include and exclude lists are joined with commas, null text settings become "", and
     * limit_count and IIOP are written through String.valueOf.
     */
    @Override
    public Properties toProperties() {

        Properties props = new OrderedProperties();
        props.putAll(super.toProperties());

        props.setProperty("server", StringUtils.defaultString(config.getServer()));
        props.setProperty("include", StringUtils.defaultString(StringUtils.join(config.getIncludes(), ",")));
        props.setProperty("exclude", StringUtils.defaultString(StringUtils.join(config.getExcludes(), ",")));
        props.setProperty("view", StringUtils.defaultString(config.getViewName()));
        props.setProperty("formula", StringUtils.defaultString(config.getFormula()));
        props.setProperty("limit_count", String.valueOf(config.getLimitCount()));
        props.setProperty("IIOP", String.valueOf(config.isIiop()));

        return props;
    }
}
