/*
 * Connects job data mappings to the script runner. newScriptRunner points a GroovyScriptRunner at
 * the configured "script" directory. It registers every mapping method whose mapper is "groovy",
 * in any case, so those scripts compile while the runner is set up. mapArgs turns a method's
 * configured arguments into call parameters taken from a record.
 */
package com.alsarel.connector.scripting;

import com.alsarel.connector.job.DataMapping;
import com.alsarel.connector.job.DataMappingInfo;
import com.alsarel.connector.util.Config;

import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class ScriptUtils {


    public static ScriptRunner newScriptRunner(DataMappingInfo dmi) throws Exception {
        ScriptRunner scriptRunner = new GroovyScriptRunner();
        scriptRunner.setLocation(Config.getFile("script"));

        if ( dmi != null && dmi.size() > 0 ) {
            for ( DataMapping mapping : dmi.getMappings() ) {
                if ( CollectionUtils.isNotEmpty(mapping.getMethods()) ) {
                    for ( DataMapping.Method method : mapping.getMethods() ) {
                        // Methods with any other mapper are not registered.
                        if ( "groovy".equalsIgnoreCase(method.getMapper()) ) {
                            scriptRunner.register(method.getSource());
                        }
                        // other mapper
                    }
                }
            }
        }
        return scriptRunner;
    }


    /**
     * 파라미터값을 데이타맵으로 부터 꺼낸다.
     * 참고) '@' prefix로 시작할 경우 파라미터로 취급한다.
     * @param args
     * @param values
     * @return 메소드에 수행 파라미터
     */
    public static Object[] mapArgs(String[] args, Map<Object, Object> values) {
        // A null or empty array is returned as it is.
        if (ArrayUtils.isEmpty(args))
            return args;

        Object[] params = new Object[args.length];
        for (int i = 0; i < params.length; i++) {
            if (args[i].startsWith("@")) {
                // strip removes every leading and trailing '@'. For example, args ["@title", "x"]
                // with values {title=T} give ["T", "x"], and a missing key gives null.
                params[i] = values.get(StringUtils.strip(args[i], "@"));
            } else {
                params[i] = args[i];
            }
        }
        return params;
    }




}
