package com.alsarel.connector.job.parser;

import com.alsarel.connector.core.TextFilter;
import com.alsarel.connector.filefilter.FileExtensionFilter;
import com.alsarel.connector.job.AbstractJob;
import com.alsarel.connector.job.DataMapping;
import com.alsarel.connector.job.DataMapping.Method;
import com.alsarel.connector.job.DataMappingInfo;
import com.alsarel.connector.util.Config;
import com.alsarel.connector.util.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 작업 파서의 추상 클래스.
 */
public abstract class AbstractJobParser implements JobParser {

    /**
     * Matches the whole string as word.word(args); the greedy third group takes everything up to
     * the last ')'. A dotted class name such as a.b.c() does not match, because \w excludes '.'.
     */
    private static Pattern pattern = Pattern.compile("(\\w+)\\.(\\w+)\\((.*)\\)");
    /**
     * True by default so that column names and '@' arguments are lower-cased; the file-based
     * parsers set it to false in their constructors.
     */
    protected boolean ignoreCase = true;

	/**
	 * 작업 정의 파일을 읽고 구문 분석을 수행하여 반환한다.
	 * 
	 * @param jobId 작업 아이디
	 * @return DST
     * @throws IOException
     */
    protected DST parse(String jobId) throws IOException {
        // The job definition is read from conf/<jobId>.rc; for example, job "news" reads
        // conf/news.rc.
        File file = Config.getFile("conf/" + jobId + ".rc");
        if (!file.isFile()) {
            throw new FileNotFoundException("Cannot find job '" + jobId + "'!");
        }

        DSTParser parser = new DSTParser();
        
        // Only when variables are defined is the file read as UTF-8 text and has its parameters
        // replaced before parsing; otherwise the parser reads the file directly.
        if (!Config.getVariables().isEmpty()) {
            String source = FileUtils.readFileToString(file, "UTF-8");
            source = Utils.replaceParams(source, Config.getVariables());
            
            return parser.parse(file, source);
        }

        return parser.parse(file);
    }

    /**
	 * 작업 정의 파일로부터 DST를 읽고 이를 이용하여 공통 작업 설정을 수행한다.
	 * 
	 * @param job 작업
	 * @param doc DST
	 */
    protected void parseGeneral(AbstractJob job, DST doc) {
        // 작업 설정.
        job.setInitial(doc.getString("init"));
        job.setFormat(doc.getString("format"));
        job.setCharset(doc.getString("charset"));
        job.setQueueSize(doc.getInt("queue_size"));
        job.setThreadCount(doc.getInt("thread_count"));
        job.setMaxFileSize(doc.getSize("max_file_size"));
        job.setTarget(doc.getString("target_dir"));
        // This copies the parser's case rule into the job, so the job and the mapping parsed below
        // use the same rule.
        job.setIgnoreCase(ignoreCase);

        // 전후처리 작업 설정.
        Method before = parseAdvise(doc.getString("before"));
        job.setBeforeProc(before);

        Method after = parseAdvise(doc.getString("after"));
        job.setAfterProc(after);

        // 데이터 매핑 설정.
        Properties mapping = doc.getProperties("field_mapping");
        // A null result is possible when field_mapping is absent; subclasses check for null after
        // this call.
        DataMappingInfo dmi = parseDataMappingInfo(mapping);
        job.setDataMappingInfo(dmi);

        // 텍스트 필터 설정.
        parseTextFilters(doc, doc.getString("allow_file_types"), doc.getString("deny_file_types"));

        // 데이터 소스 설정.
        Map<String, Properties> map = doc.declarations("data_source");
        // This publishes the declared data sources globally; DatabaseJobParser later adds its own
        // "_self" entry to this same map.
        Config.setOption("data_source", map);
    }

    /**
	 * 텍스트 필터를 미리 파싱해 둔다.
	 * 
	 * @param doc DST
	 */
    @SuppressWarnings("unchecked")
    private static void parseTextFilters(DST doc, String allows, String denies) {
        // An empty list gives a null filter, meaning no restriction on that side.
        FilenameFilter accepted = StringUtils.isNotEmpty(allows) ? new FileExtensionFilter(allows) : null;
        FilenameFilter denied = StringUtils.isNotEmpty(denies) ? new FileExtensionFilter(denies) : null;

        Properties props = doc.getProperties("text_filter");
        // A single text_filter property block is registered under the name "TextFilter". Otherwise
        // every named text_filter declaration becomes its own filter, and all filters share the
        // same allow and deny extension filters.
        if (props != null) {
            TextFilter filter = parseTextFilter("TextFilter", props);

            filter.setAcceptedFilenameFilter(accepted);
            filter.setDeniedFilenameFilter(denied);
            Config.addFilter(filter);
        } else {
            Map<String, Properties> map = doc.declarations("text_filter");
            for (Map.Entry<String, Properties> entry : map.entrySet()) {
                TextFilter filter = parseTextFilter(entry.getKey(), entry.getValue());

                filter.setAcceptedFilenameFilter(accepted);
                filter.setDeniedFilenameFilter(denied);
                Config.addFilter(filter);
            }
        }
    }

    static private TextFilter parseTextFilter(String name, Properties props) {
    	TextFilter f = new TextFilter(name);
        f.setAddress(props.getProperty("address"));
        f.setCharset(props.getProperty("charset"));

        return f;
    }

    /**
	 * Groovy 메소드 시그니처를 파싱한다.
	 * 
	 * @param signature Groovy 메소드 시그니처
	 * @param strict true이면 인자를 포함한 형식만 허용
	 * @return Groovy 메소드, 파싱할 수 없으면 null
	 */
    protected Method parseGroovyMethod(String signature, boolean strict) {
        // Returns null for null or empty input; callers that call setMapper on the result must not
        // pass empty text.
        if (StringUtils.isEmpty(signature)) {
            return null;
        }

        Method method = null;
        Matcher m = pattern.matcher(signature);

        if (m.matches()) {
            // FQCN.METHOD() 형태
            method = new Method(m.group(1), m.group(2));
            method.setArgs(parseArgs(m.group(3)));
        } else if (!strict) {
            // 레거시 호환 -- 인자 없는 GroovyMapper를 부를 경우
            // 마지막 '.' 문자를 경계로 FQCN과 METHOD를 분리한다.
            int index = signature.lastIndexOf('.');
            if (index != -1) {
                method = new Method(signature.substring(0, index), signature.substring(index + 1));
            }
        }

        return method;
    }

    /**
	 * 전후처리 작업의 유형과 내용을 파씽하여 설정함.
	 * 
	 * @param signature 전후처리 작업 문자열
	 */
    protected Method parseAdvise(String signature) {
        if (StringUtils.isNotEmpty(signature)) {
            // The forms "index:X" and "job:X" become a Method with no class, name X and mapper
            // "index" or "job". Anything else is treated as a Groovy signature.
            if (signature.startsWith("index:") || signature.startsWith("job:")) {
                String[] tokens = StringUtils.split(signature, ":", 2);

                Method method = new Method(null, tokens[1]);
                method.setMapper(tokens[0]);

                return method;
            } else {
                // In loose mode a signature without '.' yields null, and no procedure is set.
                Method method = parseGroovyMethod(signature, false);
                if (method != null) {
                    method.setMapper("groovy");
                }
                return method;
            }
        }

        return null;
    }

    /**
	 * 작업 정의 파일로부터 데이터 매핑 정보를 읽어와서 설정한다.
	 * 
	 * @return 데이터 매핑 정보
	 */
    protected DataMappingInfo parseDataMappingInfo(Properties props) {
        DataMappingInfo dmi = new DataMappingInfo();

        // A new empty info is created before this check but is discarded when props is null.
        if (props == null) {
            return null;
        }

        // "__pk__" is removed from the properties so it does not become a field mapping; note that
        // this mutates the caller's Properties. For example, "id | seq" becomes {id, seq}.
        Object primaryFields = props.remove("__pk__");
        if (primaryFields != null) {
            String fieldList = StringUtils.deleteWhitespace((String) primaryFields);
            dmi.setPrimaryFields(StringUtils.split(fieldList, '|'));
        }

        for (Enumeration<?> e = props.propertyNames(); e.hasMoreElements();) {
            DataMapping mapping = new DataMapping();
            String field = (String) e.nextElement();
            mapping.setFieldName(field);

            String value = props.getProperty(field);
            String line1 = StringUtils.substringBefore(value, "\n").trim();

            // Only the first line decides whether the value is a method call; for example, "col =
            // M.f(@a@)" maps to column "col" with method M.f.
            if (line1.matches(".+\\(.*\\)")) {
                mapping.setColumnName(getColumnName(field));

                // Only an '=' on the first line can follow a column name.
                int index = line1.indexOf('=');
                if (index != -1) {
                    String columnPart = line1.substring(0, index).trim();
                    // A left side that contains '"', '@' or '[' is not a column name, so the '='
                    // belongs to an argument and the whole value is kept.
                    if (StringUtils.containsNone(columnPart, "\"@[")) {
                        mapping.setColumnName(getColumnName(columnPart));
                        value = value.substring(value.indexOf('=') + 1).trim();
                    }
                }

                List<Method> methods = new ArrayList<Method>();
                // Each line is parsed strictly; lines that are not a full Class.method(...) form
                // are silently dropped.
                String[] signatures = StringUtils.split(value, '\n');
                for (String signature : signatures) {
                    Method method = parseGroovyMethod(signature.trim(), true);
                    if (method != null) {
                        method.setMapper("groovy");
                        methods.add(method);
                    }
                }

                mapping.setMethods(methods);
            } else {
                // A plain value is just the column name.
                mapping.setColumnName(getColumnName(value));
            }

            dmi.add(mapping);
        }

        return dmi;
    }

    protected String getColumnName(String column) {
        if (column == null) {
            return null;
        }

        return ignoreCase ? column.toLowerCase() : column;
    }

    /**
	 * 콤마로 구분 된 메소드의 파라메터를 추출한다.
	 * 각 파라메터의 앞뒤 공백과 따옴표를 제거한다.
	 * 
	 * <pre>
	 * A, B, C                 => { A, B, C }
	 * </pre>
	 * 
	 * @param args 원본 파라메터
	 * @return 반환 파라메터
	 */
    private String[] parseArgs(String args) {
        String[] ret = StringUtils.split(args, ",");
        for (int i = 0; i < ret.length; i++) {
            ret[i] = ret[i].trim();
            // Arguments are trimmed and then stripped of quotes; for example, ' "x" , @Y@ ' gives
            // {x, @y@} when ignoreCase is true.
            ret[i] = StringUtils.strip(ret[i], "\"");

            if (ret[i].startsWith("@")) {
            	ret[i] = ignoreCase ? ret[i].toLowerCase() : ret[i];
            }
        }

        return ret;
    }
}
