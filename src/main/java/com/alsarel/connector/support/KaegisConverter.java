/*
 * Converts a Kaegis.xml configuration into .rc files and launch scripts. init() parses the file
 * into a DOM, and convert() needs that document because it builds the root XPath context from it.
 * Shared sources, filters and mappings go into conf/include/common.rc. Each job element of the
 * five supported types is converted by a type-specific converter into conf/<jobId>.rc, which
 * includes common.rc. The types map, filled while jobs are converted and read afterwards, decides
 * which script files are generated from the OS-specific template.
 */
package com.alsarel.connector.support;

import com.alsarel.connector.job.parser.DST;
import com.alsarel.connector.util.Config;
import com.alsarel.connector.util.OrderedProperties;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.jxpath.JXPathNotFoundException;
import org.apache.commons.jxpath.Pointer;
import org.apache.commons.jxpath.xml.DOMParser;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class KaegisConverter extends AbstractJobConverter {
	/**
	 * Null until init() succeeds.
	 */
	private Document document = null;

	// job-id, job-type
	private Properties types = new Properties();

	public KaegisConverter(DST doc) {
		super(null, doc, null);
	}

	/**
	 * The file is looked up at WEB-INF/config/Kaegis.xml under the given directory. A missing file
	 * throws FileNotFoundException, and the stream is closed in every case.
	 */
	public void init(File directory) throws FileNotFoundException {
		File file = new File(directory, "WEB-INF/config/Kaegis.xml");

		InputStream input = null;

		try {
			input = new BufferedInputStream( new FileInputStream(file) );
			this.document = (Document) new DOMParser().parseXML(input);
		} finally {
			IOUtils.closeQuietly(input);
		}
	}

	/**
	 * Includes are converted first, and scripts last because convertScripts() reads the types
	 * recorded by convertJobs().
	 */
	public void convert() throws IOException {
		this.root = JXPathContext.newContext(document);

		 convertIncludes();
		 convertJobs("fsg",   "config/fsg/jobs/job");
		 convertJobs("dbg",   "config/dbg/jobs/job");
		 convertJobs("reproc","config/reprocessing/jobs/job");
		 convertJobs("sps",   "config/sps/jobs/job");
		 convertJobs("notes", "config/note/jobs/job");

		convertScripts();
	}

	/**
	 * Every step adds to the shared doc, which is then written once, with no include header, to
	 * conf/include/common.rc, creating the directory if needed.
	 */
	private void convertIncludes() throws IOException {
		System.out.print("Converting data sources and text filters...");

		convertDenyFileTypes();
		convertFilterModules();
		convertSeparator();
		convertSpsSources();
		convertNotesSources();
		convertDataMappings();

		File dir = Config.getFile("conf/include");
		FileUtils.forceMkdir(dir);

		store(this, dir, "common.rc", null);

		System.out.println(OK);
	}

	/**
	 * Each matching element becomes a relative context, and its id attribute names the job. The
	 * .rc file is written and the type recorded even when conversion reports failure. A repeated
	 * id overwrites the earlier file and type.
	 */
	private void convertJobs(String type, String xpath) throws IOException {
		Iterator<Pointer> it = root.iteratePointers(xpath);

		while( it.hasNext() ) {
			JXPathContext context = root.getRelativeContext( it.next() );
			String jobId = getString(context, "@id");

			System.out.print("Converting job '" + jobId + "'...");

			JobConverter converter = getJobConverter(type, jobId);
			boolean     success    = converter.convert(type, context);

			// The include path is relative to conf, where the job file itself is written.
			store(converter, Config.getFile("conf"), jobId + ".rc", "include/common.rc");
			types.setProperty(jobId, type);

			System.out.println(success ? OK : "FAIL");
		}
	}

	/**
	 * The template is read once and reused for every job. A reproc job gets one script with an
	 * empty mode; every other type gets a bulk and an inc script. The iteration order of
	 * stringPropertyNames() is not defined.
	 */
	private void convertScripts() throws IOException {
		String script = getScript();

		for(String jobId : types.stringPropertyNames() ) {
			String type = types.getProperty(jobId);
			System.out.print("Converting script '" + jobId + "'...");

			if( "reproc".equals(type) ) {
				writeScript(type, jobId, "", script);
			} else {
				writeScript(type, jobId, "bulk", script);
				writeScript(type, jobId, "inc",  script);
			}

			System.out.println(OK);
		}
	}

	/**
	 * On Windows this reads _script.bat, elsewhere _script.sh.
	 */
	private static String getScript() throws IOException {
		String ext = SystemUtils.IS_OS_WINDOWS ? "bat" : "sh";

		File script = Config.getFile("conf/templates/_script." + ext);
		return FileUtils.readFileToString(script);
	}

	/**
	 * For example, job j1 of type dbg in mode bulk with extension sh gives j1_DBG_bulk.sh. A
	 * reproc job r1 gives r1_REPROC.bat, because its mode is left out.
	 */
	private static String getScriptFilename(String type, String jobId, String mode, String extension) {
		if( "reproc".equals(type) ) {
			return new StringBuilder(jobId).append('_').append( type.toUpperCase() ).append('.').append(extension).toString();
		}

		return new StringBuilder(jobId).append('_').append( type.toUpperCase() ).append('_').append(mode).append('.').append(extension).toString();
	}

	/**
	 * A null script loads the template. replaceEach substitutes all four placeholders in one pass,
	 * and the result goes under bin/script, replacing any existing file.
	 */
	public static void writeScript(String type, String jobId, String mode, String script) throws IOException {
		String ext = SystemUtils.IS_OS_WINDOWS ? "bat" : "sh";

		if( script == null ) {
			script = getScript();
		}

		String data = StringUtils.replaceEach(
			script,
			new String[] { "@APP_HOME@", "@TYPE@", "@JOBID@", "@MODE@" },
			new String[] { Config.getAppHome(),  type,  jobId,  mode }
		);

		File destFile = Config.getFile("bin/script/" + getScriptFilename(type, jobId, mode, ext));
		FileUtils.writeStringToFile(destFile, data);
	}

	/**
	 * Existing files are replaced. The optional "!include" line and a blank line come before the
	 * converter's output.
	 */
	private static void store(JobConverter converter, File directory, String filename, String include) throws FileNotFoundException, UnsupportedEncodingException {
		PrintStream out = null;

		try {
			out = new PrintStream( new File(directory, filename), "UTF-8" );

			if( include != null ) {
				out.println("!include " + include);
				out.println();
			}

			converter.store(out);
		} finally {
			IOUtils.closeQuietly(out);
		}
	}

	private void convertDenyFileTypes() {
		String denies = getString(root, "config/Kaegis/deny-file-types");
		doc.define("deny_file_types", denies);
	}

	/**
	 * Each module element is declared as a text_filter named by its name attribute, with exec
	 * stored as address. A missing attribute yields an empty string, as DOM getAttribute does.
	 */
	private void convertFilterModules() {
		List<Node> nodeList = root.selectNodes("config/Kaegis/filter-modules/module");

		if( CollectionUtils.isNotEmpty(nodeList) ) {
			for(Node node : nodeList) {
				if( node.getNodeType() == Node.ELEMENT_NODE ) {
					Properties props = new OrderedProperties();
					Element element = (Element) node;

					String name = element.getAttribute("name");
					props.setProperty("address", element.getAttribute("exec"));
					props.setProperty("charset", element.getAttribute("charset"));

					doc.declare("text_filter", name, props);
				}
			}
		}
	}

	/**
	 * Values that come back null are left out, and no separator is defined when both file and text
	 * are absent.
	 */
	private void convertSeparator() {
		Properties props = new OrderedProperties();
		String[] keys = { "file", "text" };

		for(String key : keys) {
			String value = getString(root, "config/Kaegis/separator/" + key);
			if( value != null ) {
			props.setProperty(key, value);
			}
		}

		if( ! props.isEmpty() ) {
			doc.define("separator", props);
		}
	}

	// [config/sps/sources]/term_select (host|domain|user|password)
	// <sources><term_select><host>HOST:PORT</host><user>...</user><password>...</password></term_select> ...
	private void convertSpsSources() {
		// Null when the path is not found, so this conversion is skipped.
		Node node = selectSingleNode(root, "config/sps/sources");

		if( node != null && node.hasChildNodes() ) {
			NodeList children = node.getChildNodes();

			for(int i=0; i < children.getLength(); i++) {
				Node child = children.item(i);

				if( child.getNodeType() == Node.ELEMENT_NODE ) {
					String name = child.getNodeName();
					Properties props = convertSpsSource(child);

					doc.declare("sps_source", name, props);
				}
			}
		}
	}

	/**
	 * host is renamed to url; domain, user and password are copied; other elements are ignored.
	 * For example, <host>H:P</host> becomes url=H:P.
	 */
	private Properties convertSpsSource(Node node ) {
		Properties props = new OrderedProperties();
		NodeList children = node.getChildNodes();

		for(int i=0; i < children.getLength(); i++) {
			Node child = children.item(i);

			if( child.getNodeType() == Node.ELEMENT_NODE ) {
				String key = child.getNodeName();

				if( "host".equals( key ) ) {
					props.setProperty( "url", child.getTextContent() );
				} else if( "domain".equals(key) || "user".equals(key) || "password".equals(key) ) {
					props.setProperty(key, child.getTextContent());
				}
			}
		}

		return props;
	}

	// [config/note/sources]/term_select(host) -> notes_source.server
	// <term_select><host>...</host></term_select>
	private void convertNotesSources() {
		// Each source element's first host child becomes that source's server, and the loop stops
		// at it. A source with no host declares nothing.
		Node node = selectSingleNode(root, "config/note/sources");

		if( node != null && node.hasChildNodes() ) {
			NodeList children = node.getChildNodes();

			for(int i=0; i < children.getLength(); i++) {
				Node child = children.item(i);

				if( child.getNodeType() == Node.ELEMENT_NODE ) {
					String name = child.getNodeName();
					Node sub = child.getFirstChild();

					while( sub != null ) {
						if( "host".equals( sub.getNodeName() ) ) {
							Properties props = new OrderedProperties();
							props.setProperty( "server", sub.getTextContent() );

							doc.declare("notes_source", name, props);
							break;
						}

						sub = sub.getNextSibling();
					}
				}
			}
		}
	}

	// config/data-mappings/xml:   ./DMI@id, xml relation
	// <xml pk="[xml]/pk">
	// <filename target="[xml]/filename">$1</filename>
	private void convertDataMappings() {
		// Each mapping element becomes a field_mapping named after the element, with its optional
		// pk attribute passed along.
		Node node = selectSingleNode(root, "config/data-mappings");

		if( node != null && node.hasChildNodes() ) {
			NodeList children = node.getChildNodes();

			for(int i=0; i < children.getLength(); i++) {
				Node child = children.item(i);

				if( child.getNodeType() == Node.ELEMENT_NODE ) {
					Node pkNode = child.getAttributes().getNamedItem("pk");
					String pf = pkNode != null ? pkNode.getNodeValue() : null;

					Properties props = convertMappings(pf, child);
					doc.declare("field_mapping", child.getNodeName(), props);
				}
			}
		}
	}

	/**
	 * Keys are target field names. A column with element children keeps only the trimmed texts of
	 * children whose mapper is groovy (in any case), joined by newlines; if there are none, the
	 * column adds nothing. Text content also counts as a child, so a column holding only text,
	 * like $1 in the sample above, adds nothing either. A column with no children at all maps
	 * field to column.
	 */
	private static Properties convertMappings(String pf, Node node) {
		NodeList nodeList = node.getChildNodes();
		OrderedProperties props = new OrderedProperties();

		if( StringUtils.isNotEmpty(pf) ) {
			props.setProperty("__pk__", pf);
		}

		for(int i=0; i < nodeList.getLength(); i++) {
			Node cNode = nodeList.item(i);

			if( cNode.getNodeType() == Node.ELEMENT_NODE ) {
				String column = cNode.getNodeName();
				String field = ((Element) cNode).getAttribute("target");

				if( cNode.hasChildNodes() ) {
					List<String> methods = new ArrayList<String>();

					NodeList mList = cNode.getChildNodes();

					for(int j=0; j < mList.getLength(); j++) {
						Node mNode = mList.item(j);

						if( mNode.getNodeType() == Node.ELEMENT_NODE ) {
							String mapper = ((Element) mNode).getAttribute("mapper");

							if( "groovy".equalsIgnoreCase(mapper) ) {
								methods.add( mNode.getTextContent().trim() );
							}
						}
					}

					int sz = methods.size();

					if( sz > 0 ) {
						props.setProperty(field, column, StringUtils.join( methods.toArray( new String[sz] ), '\n') );
					}
				} else {
					props.setProperty(field, column);
				}
			}
		}

		return props;
	}

	/**
	 * Returns null for any type not listed; convert() only passes the five listed types.
	 */
	private JobConverter getJobConverter(String type, String jobId) {
		if( "fsg".equals(type) ) {
			return new FileSystemJobConverter(jobId, root);
		}
		
		if( "dbg".equals(type) ) {
			return new DatabaseJobConverter(jobId, root);
		}
		
		if( "reproc".equals(type) ) {
			return new ReprocessingJobConverter(jobId, root);
		}
		
		if( "sps".equals(type) ) {
			return new SpsJobConverter(jobId, root);
		}
		
		if( "notes".equals(type) ) {
			return new NotesJobConverter(jobId, root);
		}

		return null;
	}

	private static Node selectSingleNode(JXPathContext context, String xpath) {
		try {
			// Turns a not-found result into null so that callers can test for it.
			return (Node) context.selectSingleNode(xpath);
		} catch(JXPathNotFoundException skip) {
			return null;
		}
	}
}
