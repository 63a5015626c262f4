/*
 * Compiles Groovy scripts named by source from one directory and calls methods on their instances.
 * setLocation must come before register or invokeMethod, because "<source>.groovy" is resolved
 * against that directory. register keeps one instance per source name. invokeMethod uses the kept
 * instance if there is one, and otherwise compiles a new instance that is not kept. One
 * GroovyClassLoader, created on first use, compiles all scripts.
 */
package com.alsarel.connector.scripting;

import com.alsarel.connector.util.Utils;

import groovy.lang.GroovyClassLoader;
import groovy.lang.GroovyObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroovyScriptRunner implements ScriptRunner {

    private static final Logger logger = LoggerFactory.getLogger(GroovyScriptRunner.class);

    private GroovyClassLoader groovyClassLoader;
    private Map<String, GroovyObject> groovyObjects = null;
    private File directory;

    public GroovyScriptRunner() {
        this.groovyObjects = new HashMap<String, GroovyObject>();
    }

    @Override
    public void setLocation(File directory) throws FileNotFoundException {
        // The directory is assigned before the check, so it stays set even when the exception is
        // thrown.
        this.directory = directory;
        if ( !this.directory.isDirectory() )
            throw new FileNotFoundException("'" + directory.getAbsolutePath() + "' does not exist, "
                    + "or is not a directory");
    }

    @Override
    public void register(String source) throws Exception {
        // Registering the same source again keeps the first instance, so state held by the script
        // object lasts across calls.
        if ( !groovyObjects.containsKey(source) ) {
            GroovyObject goo = getGroovyObject(source);
            groovyObjects.put(source, goo);
        }
    }

    @Override
    public Object invokeMethod(String source, String method, Object[] args) throws Exception {
        try {
            GroovyObject goo = this.groovyObjects.get(source);
            if ( goo == null ) {
                // A source that was never registered is compiled again on every call.
                goo = getGroovyObject(source);
            }
            return goo.invokeMethod(method, args);
        }
        catch ( Exception e) {
            // The message lists the arguments through reflection, and the original exception is
            // then rethrown unchanged.
            String message = "Failed to invoke method:\n" + source + '.' + method + '('
                    + ToStringBuilder.reflectionToString(args, ToStringStyle.SIMPLE_STYLE)
                    + "):\n" + e.getMessage();
            logger.error(message);
            throw e;
        }
    }

    private GroovyObject getGroovyObject(String source) throws Exception {
        Class<?> scriptClass = getGroovyClassLoader().parseClass(new File(this.directory, source + ".groovy"));
        return (GroovyObject) scriptClass.newInstance();
    }

    private GroovyClassLoader getGroovyClassLoader() {
        if ( this.groovyClassLoader == null  ) {
            // The loader takes the default class loader as its parent, so scripts can see the
            // application's classes.
            this.groovyClassLoader = new GroovyClassLoader(Utils.getDefaultClassLoader());
        }
        return this.groovyClassLoader;
    }
}
