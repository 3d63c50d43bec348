/*
 * Static helpers that build SQL text from TableDefinition and ColumnDefinition sets, with one
 * positional ? placeholder per column. They also provide an array concatenation and a formatter
 * that turns milliseconds into timestamp text. Each builder appends a separator after every column
 * and then trims the trailing one. The iteration order of the passed set therefore fixes both the
 * column order and the order in which callers must bind parameters. No method keeps state between
 * calls.
 */
package com.lanmeren.ac.dao.util;

import com.lanmeren.ac.metadata.ColumnDefinition;
import com.lanmeren.ac.metadata.TableDefinition;

import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;

public final class SqlStmtGenerator {
	
	/**
	 * The private constructor stops instantiation, since the class only offers static methods.
	 */
	private SqlStmtGenerator() {		
	}
	
	public static String generateDeleteSql(TableDefinition table, Set<? extends ColumnDefinition> criteriaColumns ) {
		StringBuilder builder = new StringBuilder();
		builder.append("DELETE FROM ").append( table.getFullName() );
		builder.append(" WHERE ");
		for (ColumnDefinition column : criteriaColumns) {
			builder.append( column.getColumnName()).append(" = ? AND ");
		}
		// Cuts the trailing "AND " (4 chars) and leaves a space, so columns a and b end as "WHERE
		// a = ? AND b = ? ". An empty set would cut into " WHERE " instead, so criteria must be
		// non-empty.
		builder.setLength( builder.length() - 4 );
		String sql = builder.toString();
		builder.setLength(0);
		return sql;
	}
	
	public static String generateInsertSql(TableDefinition table, Set<? extends ColumnDefinition> insertColumns ) {
		StringBuilder builder = new StringBuilder();
		builder.append("INSERT INTO ").append( table.getFullName() ).append(" (");
		StringBuilder params = new StringBuilder();
		for (ColumnDefinition column : insertColumns) {
			builder.append( column.getColumnName() ).append(',');
			params.append("?,");
		}
		// Drops the last comma from both lists; columns a and b give INSERT INTO t (a,b) VALUES
		// (?,?). An empty set makes the length negative, and setLength then throws.
		builder.setLength( builder.length() - 1 );
		params.setLength( params.length() - 1 );
		builder.append(") VALUES (").append(params.toString()).append(')');
		String sql = builder.toString();
		builder.setLength(0);
		params.setLength(0);
		return sql;
	}
	
	public static String generateUpdateSql(TableDefinition table, Set<? extends ColumnDefinition> updateColumns,
			Set<? extends ColumnDefinition> criteriaColumns) {
		StringBuilder builder = new StringBuilder();
		builder.append("UPDATE ").append( table.getFullName() ).append(" SET ");		
		for (ColumnDefinition column : updateColumns) {
			builder.append( column.getColumnName() ).append(" = ?,");
		}
		// Removes the final comma of the SET list before the WHERE clause is added; both sets need
		// at least one column.
		builder.setLength( builder.length() - 1 );

		builder.append(" WHERE ");
		for (ColumnDefinition column : criteriaColumns) {
			builder.append( column.getColumnName() ).append(" = ? AND ");
		}		
		builder.setLength( builder.length() - 4 );
		String sql = builder.toString();
		builder.setLength(0);
		return sql;
	}
	
	public static String generateSelectSql(TableDefinition table, Set<? extends ColumnDefinition> selectColumns, 
			Set<? extends ColumnDefinition> criteriaColumns, Set<? extends ColumnDefinition> orderByColumns,
			boolean orderByDesc) {
		StringBuilder builder = new StringBuilder();
		builder.append("SELECT ");
		for (ColumnDefinition columnName : selectColumns) {
			builder.append( columnName.getColumnName() ).append(',');
		}		
		builder.setLength( builder.length() - 1 );
		
		builder.append(" FROM ").append( table.getFullName() ).append(' ');
		// Unlike the other builders, this one treats WHERE and ORDER BY as optional: a null or
		// empty set leaves that clause out.
		if ( null != criteriaColumns && criteriaColumns.size() > 0) {
			builder.append(" WHERE ");			
			for (ColumnDefinition column : criteriaColumns) {
				builder.append( column.getColumnName() ).append(" = ? AND ");
			}
			builder.setLength( builder.length() - 4 );
		}
		if ( null != orderByColumns && orderByColumns.size() > 0 ) {
			builder.append(" ORDER BY ");
			for (ColumnDefinition column : orderByColumns) {
				builder.append( column.getColumnName() ).append(',');
			}
			builder.setLength( builder.length() - 1 );
			// DESC is appended once at the end, so it applies only to the last ORDER BY column,
			// and earlier columns keep the default ascending order.
			if (orderByDesc) {
				builder.append(" DESC");
			}
		}
		String sql = builder.toString();
		builder.setLength(0);
		return sql;
	}
	
	public static String flattenParameter(Set<? extends ColumnDefinition> columns) {
		StringBuilder builder = new StringBuilder();
		// Emits one ? per column, using only the set size; three columns give ?,?,?.
		for (int idx = 0; idx < columns.size(); idx++) {
			builder.append("?,");
		}
		builder.setLength( builder.length() - 1);
		String flatten = builder.toString();
		builder.setLength(0);
		return flatten;
	}
	
	public static String flattenUpdate(String alias, Set<? extends ColumnDefinition> columns) {
		StringBuilder builder = new StringBuilder();
		for (ColumnDefinition columnName : columns) {			
			if ( null != alias && alias.length() > 0 ) {
				builder.append(alias).append('.');
			}
			// Each entry ends in " = ? ," and the final comma is trimmed, so alias p with columns
			// a and b gives "p.a = ? ,p.b = ? " with a trailing space.
			builder.append( columnName.getColumnName() ).append( " = ? ," );
		}
		builder.setLength( builder.length() - 1);
		String flatten = builder.toString();
		builder.setLength(0);
		return flatten;
	}
	
	public static String flatten(Set<? extends ColumnDefinition> columns) {
		// Passing no alias makes the column names come out bare, joined by commas.
		return flatten(null, columns);
	}
	
	public static String flatten(String alias, Set<? extends ColumnDefinition> columns) {
		StringBuilder builder = new StringBuilder();
		for (ColumnDefinition columnName : columns) {			
			// The alias prefix is added only when the alias is non-null and non-empty.
			if ( null != alias && alias.length() > 0 ) {
				builder.append(alias).append('.');
			}
			builder.append( columnName.getColumnName() ).append(',');
		}
		builder.setLength( builder.length() - 1);
		String flatten = builder.toString();
		builder.setLength(0);
		return flatten;
	}
	
	@SafeVarargs
	@SuppressWarnings("unchecked")
    public static <T> T[] concat(T[] source, T[] ... targets) {
		int sourceLength = source.length;
		int targetLength = 0;
		for (T[] target : targets) {
		    targetLength += target.length;
		}
 
		// The component type comes from the runtime class of source, so elements of the targets
		// must be storable in it, or arraycopy throws ArrayStoreException.
		T[] finalArray = (T[]) Array.newInstance(source.getClass().getComponentType(), sourceLength + targetLength);
		System.arraycopy(source, 0, finalArray, 0, sourceLength);
 
		
		for (T[] target : targets) {
		    // sourceLength serves as the running write offset: lengths 2, 3 and 1 start their
		    // copies at 0, 2 and 5, filling 6 slots.
		    System.arraycopy(target, 0, finalArray, sourceLength, target.length);
		    sourceLength += target.length;
        }
		return finalArray;
	}
	
	public static String millisToString( long millis ) {
		// A new formatter is built per call because SimpleDateFormat is not thread-safe. The
		// pattern drops milliseconds, so 1500 and 1999 ms past the same second give the same text,
		// and the JVM default time zone applies.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date(millis);
		return format.format(date);
	}
}
