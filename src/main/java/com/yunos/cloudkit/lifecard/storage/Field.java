/*
 * Contract for the column enums: column name, SQL type text and column position.
 */
package com.yunos.cloudkit.lifecard.storage;

public interface Field {
	public static class Status{
        public static final String YES = "y";
        public static final String NO = "n";
    }

    public String name();
    public String type();
    public int index();
}
