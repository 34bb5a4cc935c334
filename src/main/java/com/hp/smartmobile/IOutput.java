/*
 * Text sink that SmartMobile forwards its print and println messages to.
 */
package com.hp.smartmobile;

public interface IOutput
{
	public void println(String text);
	
	public void print(String text);
}
