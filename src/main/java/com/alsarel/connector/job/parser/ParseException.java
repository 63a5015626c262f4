/*
 * Unchecked error for configuration parsing; when built with a location, getMessage adds the file
 * name, line number and offending line.
 */
package com.alsarel.connector.job.parser;

/**
 * Thrown on a parse error.
 */
public class ParseException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private String path;
    private String line;
    private int linenum;

    /**
     * Constructs an instance of <code>ParseException</code> with the specified detail message.
     */
    public ParseException(String message) {
        super(message);
    }
    
    public ParseException(String path, String line, int linenum, String message) {
        super(message);
        this.path = path;
        this.line = line;
        this.linenum = linenum;
    }
    
    @Override
    public String getMessage() {
    	// For example "job.dst:[12] Missing '='", then a newline and the line text; without a path
    	// only the plain message is returned.
    	if (this.path != null) {
    		return this.path + ":[" + this.linenum + "] " + super.getMessage() + '\n' + this.line;
    	} else {
    		return super.getMessage();
    	}
    }

}
