/*
 * Serializable marker type with no fields or methods.
 */
package com.bellelor.kfcmos3.vo;

import java.io.Serializable;

public class MobiletUpgradeProgress implements Serializable {
}
