/*
 * Describes how one output field is filled from one column, with an optional list of method calls.
 * Each Method names a source, a method name, string arguments and a mapper. DataMappingInfo reads
 * the methods list to tell plain column mappings apart from computed ones.
 */
package com.alsarel.connector.job;

import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class DataMapping
{
	private String fieldName;

	private String columnName;

	/**
	 * Stays null unless setMethods is called. DataMappingInfo.validate treats null as a plain
	 * column mapping, while findColumnNames treats null and empty alike.
	 */
	private List<Method> methods;

	public DataMapping()
	{

	}

	public DataMapping(String field, String column)
	{
		setFieldName(field);
		setColumnName(column);
	}

	public String getFieldName()
	{
		return fieldName;
	}

	public void setFieldName(String field)
	{
		this.fieldName = field;
	}

	public String getColumnName()
	{
		return columnName;
	}

	public void setColumnName(String column)
	{
		this.columnName = column;
	}

	public List<Method> getMethods()
	{
		return methods;
	}

	public void setMethods(List<Method> methods)
	{
		this.methods = methods;
	}

	@Override
	public String toString()
	{
		return ReflectionToStringBuilder.toString(this, ToStringStyle.MULTI_LINE_STYLE);
	}

	public static class Method implements Cloneable
	{
		String mapper;

		String source;

		String method;

		String[] args;

		public Method(String source, String method)
		{
			this.source = source;
			this.method = method;
		}

		public String getMapper()
		{
			return mapper;
		}

		public void setMapper(String mapper)
		{
			this.mapper = mapper;
		}

		public String getSource()
		{
			return source;
		}

		public void setSource(String source)
		{
			this.source = source;
		}

		public String getMethod()
		{
			return method;
		}

		public void setMethod(String method)
		{
			this.method = method;
		}

		public String[] getArgs()
		{
			return args;
		}

		public void setArgs(String[] args)
		{
			this.args = args;
		}

		@Override
		public Object clone()
		{
			// The args array is copied, and a null array stays null, so changing the clone's array
			// leaves this one untouched. The strings themselves are shared.
			Method clone = new Method(source, method);
			clone.setArgs(ArrayUtils.clone(args));
			clone.setMapper(mapper);

			return clone;
		}

		@Override
		public String toString()
		{
			// For example source "a", method "b" and args {"x","y"} give "a.b(x,y)". With null
			// args, join returns null and defaultString turns it into "", giving "a.b()".
			return source + '.' + method + '(' + StringUtils.defaultString(StringUtils.join(args, ',')) + ')';
		}
	}
}
