/*
 * Table name shared by LocalLogDao and LogDatabase's schema.
 */
package com.bellelor.kfcmos3.persist;

public class Tables {
    public static final String LOG = "LOG";
}
