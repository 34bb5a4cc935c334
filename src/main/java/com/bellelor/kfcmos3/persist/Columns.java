/*
 * Column names shared by the DAOs; they must match the names in LogDatabase's CREATE TABLE.
 */
package com.bellelor.kfcmos3.persist;

public class Columns {
	/* AtmobileObject */
	public static final String _ID = "_ID";

	public static final String _CLASS = "_CLASS";

	/* LocalLog */
	public static final String LOG_DEST = "log_dest";

	public static final String LOG_STRING = "log_string";

	public static final String LOG_TIME = "log_time";

}
