/*
 * Parses a line-based job configuration into a DST. ParserContext turns one file's physical lines
 * into logical lines: it joins backslash continuations and ''' multi-line values and skips blank
 * and '#' lines. Each logical line becomes a token, and apply places it in the open section or at
 * the top level. An include pushes a ParserContext linked to its parent and parses recursively
 * into the same state. Every error throws ParseException with the file name, line text and line
 * number.
 */
package com.alsarel.connector.job.parser;

import com.alsarel.connector.util.OrderedProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class DSTParser {
	private static final int KEYVALUE = 1;
	private static final int SECTION_BEGIN = 2;
	private static final int SECTION_END = 3;
	private static final int INCLUDE = 4;
	
	private static final String OBRACE = "{";
	private static final String CBRACE = "}";
	
	/**
	 * One parser holds one DST, so a second parse call adds to what the first produced.
	 */
	private DST dst = null;
	/**
	 * curMap receives key-values: the top-level definitions while curKey is null, otherwise the
	 * open section's own map. curKey holds the one or two words of the open section's header.
	 */
	private Properties curMap = null;
	private String[] curKey = null;
	
	private ParserContext context = null;
	private Set<String> reserved = null;
	
	public DSTParser() {
		this.dst = new DST();
		this.curMap = dst.definitions();
	}
	
	public DST parse(File file) throws IOException {
		this.context = new ParserContext(file, null);
		init();
		parse();
		return this.dst;
	}
	
	/**
	 * The text comes from source; file only names errors and gives the directory for relative
	 * includes.
	 */
	public DST parse(File file, String source) throws IOException {
		this.context = new ParserContext(file, new StringReader(source), null);
		init();
		parse();
		return this.dst;
	}
	
	private void init() throws IOException {
		this.reserved = new HashSet<String>();
		
		BufferedReader reader = null;
		try {
			// Each line of this classpath resource, taken as is, is one allowed top-level key or
			// one-word section name.
			InputStream is = DSTParser.class.getResourceAsStream("/reservedkeys.txt");
			reader = new BufferedReader(new InputStreamReader(is));
	    	String line = reader.readLine();
	    	while (line != null) {
	    		this.reserved.add(line);
	    		line = reader.readLine();
	    	}
		} finally {
			IOUtils.closeQuietly(reader);
		}
	}
	
	private void parse() throws IOException {
		// An included file starts inside the section that is open where it is included.
		String[] openKey = this.curKey;
		try {
			String line = null;
			while ((line = context.readLine()) != null) {
				Token token = parse(line);
				apply(token);
			}
			if (context.multiline) {
				raiseException(context, "Unclosed multi-line '''");
			}
			// Compared by reference: openKey is null at the top level, so a section left open in
			// this file keeps curKey non-null.
			if (this.curKey != openKey) {
				raiseException(context, "Unclosed '{'");
			}
		} finally {
			context.closeQuietly();
		}
	}

	private Token parse(String str) {
		// Only a line that is exactly } after readLine strips trailing whitespace ends a section.
		if (CBRACE.equals(str)) {
			return newToken(SECTION_END, null, null);
		}
		if (str.startsWith("!include")) {
			return newToken(INCLUDE, null, unescape(str.substring(8)));
		}
		
		// Splitting only at the first '=' lets values contain '=', so a = b=c gives key a and
		// value b=c.
		String[] tokens = StringUtils.splitPreserveAllTokens(str, "=", 2);
		if (tokens.length != 2) {
			raiseException(context, "Missing '='");
		}
		
		String lvalue = StringUtils.strip(tokens[0]);
		String rvalue = StringUtils.stripStart(tokens[1], null);
		
		// Only leading space is stripped from the value; a value of exactly { opens a section.
		if (OBRACE.equals(rvalue)) {
			return newToken(SECTION_BEGIN, lvalue, null);
		} else {
			return newToken(KEYVALUE, lvalue, rvalue);
		}
	}
	
	private String unescape(String str) {
		int i = 0;
        // An include with nothing after the directive is an invalid directive too.
        while (i < str.length() && Character.isWhitespace(str.charAt(i))) { i++; }
        if (i == 0) {
        	raiseException(this.context, "Invalid directive");
        }
		return StringUtils.strip(str.substring(i).trim(), "\"");
	}
	
	private void apply(Token token) {
		switch (token.type) {
		case KEYVALUE:
    		if (StringUtils.containsWhitespace(token.lvalue)) {
    			raiseException(this.context, "Invalid identifier: " + token.lvalue);
    		}
    		
    		Object value = this.curMap.setProperty(token.lvalue, token.rvalue);
			if (value != null) {
				// Inside field_mapping a repeated key is an error rather than a list.
				if (!(this.curKey != null && "field_mapping".equals(this.curKey[0]))) {
					// shift earlier values to key.1, key.2, ...
					for (int i = 1; (value=this.curMap.setProperty(token.lvalue + '.' + i, (String)value)) != null; i++) {}
				} else {
					raiseException(this.context, "Duplicated field name");
				}
			} else {
				if (this.curKey == null && !reserved.contains(token.lvalue)) {
				    raiseException(this.context, "Invalid identifier: " + token.lvalue);
				}
			}
			break;
		case SECTION_BEGIN:
			if (curKey != null) {
				raiseException(this.context, "Nested '{'");
			}
			// A header has one word (a reserved definition block) or two (a declaration such as
			// source db1). An empty header yields no words and is rejected.
			this.curKey = StringUtils.split(token.lvalue);
			if (curKey.length < 1 || curKey.length > 2) {
				raiseException(this.context, "Invalid identifier: " + token.lvalue);
			}
			this.curMap = new OrderedProperties();
			break;
		case SECTION_END:
			if (this.curKey == null) {
				raiseException(this.context, "Unexpected '}'");
			}
			// Two words become a declaration and one reserved word becomes a definition; after
			// that, key-values go back to the top level.
			if (this.curKey.length == 2) {
				this.dst.declare(curKey[0], curKey[1], this.curMap);
			} else {
				if (!reserved.contains(this.curKey[0])) {
					raiseException(this.context, "Invalid identifier: " + this.curKey[0]);
				} else {
					this.dst.define(this.curKey[0], this.curMap);
				}
			}
			this.curKey = null;
			this.curMap = this.dst.definitions();
			break;
		case INCLUDE:
			include(token.rvalue);
			break;
		default:
			break;
		}
	}
	
	private void include(String path) {
		boolean include = false;
		try {
			int prefixLen = FilenameUtils.getPrefixLength(path);
			if (prefixLen < 0) {
				raiseException(this.context, "Invalid pathname");
			}
			
			// A path without a prefix is resolved against the including file's directory; a path
			// with a prefix is used as given.
			File file = prefixLen == 0 ? new File(this.context.file.getParentFile(), path) : new File(path);
			
			String canonicalPath = file.getCanonicalPath();
			ParserContext ctx = this.context;
			// Walking the parent chain by canonical path rejects a file that includes itself,
			// whether directly or through other files.
			while (ctx != null) {
				if (canonicalPath.equals(ctx.file.getCanonicalPath())) {
					raiseException(this.context, "Recursive include file");
				}
				ctx = ctx.parent;
			}
			
			this.context = new ParserContext(file, this.context);
			include = true;
			parse();
		} catch (IOException e) {
			// If opening the file fails, the error points at the !include line. If reading it
			// fails, the error points at the included file's current line, because the catch runs
			// before finally restores the parent.
			raiseException(this.context, e.getMessage());
		} finally {
			if (include) {
				this.context.closeQuietly();
				this.context = this.context.parent;
			}
		}
	}
	
	static class Token {
		protected int type;
		protected String lvalue;
		protected String rvalue;
	}
	
	static class ParserContext {
		static final Pattern MULTILINE_START = Pattern.compile("=\\s*'''");
		static final String MULTILINE = "'''";
		
		protected ParserContext parent = null;
		
		protected BufferedReader reader = null;
		protected File file = null;
		
		/**
		 * line holds the last physical line read and linenum counts physical lines, so errors
		 * point at the last line of a logical line.
		 */
		protected String line = null;
		protected int linenum = 0;
		
		protected boolean multiline = false;
		protected StringBuffer buffer = null;
		
		public ParserContext(File file, ParserContext parent) throws IOException {
			this(file, new InputStreamReader(new FileInputStream(file), "UTF-8"), parent);
		}
				
		public ParserContext(File file, Reader reader, ParserContext parent) {
			this.file = file;
			this.reader = new BufferedReader(reader);
			this.buffer = new StringBuffer();
			this.parent = parent;
		}
		
		/**
		 * Multi-line trace: sql = ''' then select * then from t''' returns "sql = select *\nfrom
		 * t", with every ''' removed and inner lines joined by newlines. A trailing backslash is
		 * dropped and replaced by a newline. At end of input this returns null even inside an open
		 * value, which parse then reports.
		 */
		public String readLine() throws IOException {
			// line continuation with '\' or '''
			this.buffer.setLength(0);
			
			while ((line = this.reader.readLine()) != null) {
				linenum++;
				// Inside a multi-line value, blank and '#' lines belong to the value.
				if (this.multiline || !isBlank(line)) {
					String s = StringUtils.stripEnd(line, null);
					if (this.multiline) {
						if (s.endsWith(MULTILINE)) {
							this.multiline = false;
							return this.buffer.append(s.replace(MULTILINE, StringUtils.EMPTY)).toString();
						} else {
							this.buffer.append(s).append('\n');
						}
					} else if (MULTILINE_START.matcher(s).find()) {
						this.multiline = true;
						this.buffer.append(s.replace(MULTILINE, StringUtils.EMPTY));
						// A value opened and closed on one line ends here.
						if (StringUtils.countMatches(s, MULTILINE) > 1) {
							this.multiline = false;
							return this.buffer.toString();
						}
						// An opening line that ends with ''' starts the value on the next line.
						if (!s.endsWith(MULTILINE)) {
							this.buffer.append('\n');
						}
					} else if (s.endsWith("\\")) {
						this.buffer.append(s.substring(0, s.length()-1)).append('\n');
					} else {
						return this.buffer.append(s).toString();
					}
				}
			}
			return null;
		}
		
		public void closeQuietly() {
			IOUtils.closeQuietly(this.reader);
		}
		
		// blank lines and '#' comment lines count as blank
		private static boolean isBlank(String str) {
	        int strLen;
	        // Only whole-line comments count; a '#' after other text stays part of the value.
	        if (str == null || (strLen = str.length()) == 0) {
	            return true;
	        }
	        for (int i = 0; i < strLen; i++) {
	        	char ch = str.charAt(i);
	            if (!Character.isWhitespace(ch)) {
	            	return ch == '#';
	            }
	        }
	        return true;
	    }
	}
	
	
	private static Token newToken(int type, String lvalue, String rvalue) {
		Token token = new Token();
		token.type = type;
		token.lvalue = lvalue;
		token.rvalue = rvalue;
		return token;
	}
	
	/**
	 * Always throws, so code after a call is never reached, such as the use of tokens[1] after
	 * "Missing '='".
	 */
	private static void raiseException(ParserContext ctx, String message) {
		throw new ParseException(ctx.file.getName(), ctx.line, ctx.linenum, message);
	} 
}
