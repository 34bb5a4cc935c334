/*
 * Parses a console line of the form "name arg1 arg2 ..." and sends it to a handler. A handler
 * either opens the main activity, prints through the framework's console, or sends an app-wide
 * broadcast whose action constant is defined here so receivers can match it. doCommand returns
 * true when the first word is a known command in its long or short form. It returns false for
 * empty input or an unknown name, and the handlers give no result back.
 */
package com.bellelor.kfcmos3;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.hp.smartmobile.SmartMobile;

import java.util.Arrays;

public class Commands {
	public static final String CMD_GOTO = "goto";
	public static final String CMD_GOTO_S = "g";
	public static final String CMD_ECHO = "echo";
	public static final String CMD_ECHO_S = "e";
	public static final String CMD_LOAD = "load";
	public static final String CMD_LOAD_S = "l";
	public static final String CMD_SHOW_CONSOLE = "showconsole";
	public static final String CMD_SHOW_CONSOLE_S = "sc";
	public static final String CMD_HIDE_CONSOLE = "hideconsole";
	public static final String CMD_HIDE_CONSOLE_S = "hc";
	public static final String CMD_CLEAR_CONSOLE= "clearconsole";
	public static final String CMD_CLEAR_CONSOLE_S = "cc";
	public static final String CMD_REFRESH= "refresh";
	public static final String CMD_REFRESH_S = "r";
	public static final String CMD_HELP= "help";
	public static final String CMD_HELP_S = "h";

	public static final String BROADCAST_ACTION_LOAD = "BROADCAST_ACTION_LOAD";
	public static final String BROADCAST_ACTION_SHOW_CONSOLE = "BROADCAST_ACTION_SHOW_CONSOLE";
	public static final String BROADCAST_ACTION_HIDE_CONSOLE = "BROADCAST_ACTION_HIDE_CONSOLE";
	public static final String BROADCAST_ACTION_CLEAR_CONSOLE = "BROADCAST_ACTION_CLEAR_CONSOLE";
	public static final String BROADCAST_ACTION_REFRESH = "BROADCAST_ACTION_REFRESH";
	
	public static boolean doCommand(Context context, String cmd) {
		if (!TextUtils.isEmpty(cmd)) {
			// Splitting on a single space leaves empty tokens: "echo  hi" gives ["echo", "",
			// "hi"], so args becomes ["", "hi"]. A leading space makes the command word empty, and
			// the call returns false.
			String[] cmds = cmd.split(" ");
			String[] args = null;
			if (cmds.length > 1) {
				args = Arrays.copyOfRange(cmds, 1, cmds.length);
			}
			String c = cmds[0];
	        // Help is matched case-sensitively, unlike the commands below, so "HELP" matches
	        // nothing and returns false.
	        if (c.equals(CMD_HELP) || c.equals(CMD_HELP_S)) {
	            StringBuilder sb = new StringBuilder();
	            sb.append("help[h]:show help.\n");
	            sb.append("goto[g]:goto activity.\n");
	            sb.append("echo[e]:print.\n");
	            sb.append("load[l]:load url.\n");
	            sb.append("refresh[r]:refresh page\n");
	            sb.append("showconsole[sc]:show console log.\n");
	            sb.append("hideconsole[hc]:hide console log.\n");
	            sb.append("clearconsole[cc]:clear console log.\n");
	            // The whole help text is passed as one argument, so doEcho prints it in a single
	            // call with one space appended.
	            String[] hstr = { sb.toString() };
	            doEcho(context, hstr);
	            return true;
	        } 
			if (c.equalsIgnoreCase(CMD_GOTO) || c.equalsIgnoreCase(CMD_GOTO_S)) {
				doGoto(context, args);
			} else if (c.equalsIgnoreCase(CMD_ECHO) || c.equalsIgnoreCase(CMD_ECHO_S)) {
				doEcho(context, args);
			} else if (c.equalsIgnoreCase(CMD_LOAD) || c.equalsIgnoreCase(CMD_LOAD_S)) {
				doLoad(context, args);
			} else if (c.equalsIgnoreCase(CMD_REFRESH) || c.equalsIgnoreCase(CMD_REFRESH_S)) {
				doRefresh(context, args);
			}  else if (c.equalsIgnoreCase(CMD_SHOW_CONSOLE) || c.equalsIgnoreCase(CMD_SHOW_CONSOLE_S)) {
				doShowConsole(context, args);
			} else if (c.equalsIgnoreCase(CMD_HIDE_CONSOLE) || c.equalsIgnoreCase(CMD_HIDE_CONSOLE_S)) {
				doHideConsole(context, args);
			} else if (c.equalsIgnoreCase(CMD_CLEAR_CONSOLE) || c.equalsIgnoreCase(CMD_CLEAR_CONSOLE_S)) {
				doClearConsole(context, args);
			} else {
				return false;
			}
			return true;
		}
		
		return false;
	}
	
	/**
	 * The arguments are ignored; the command always opens MainActivity.
	 */
	private static void doGoto(Context context, String[] args) {
		gotoMain(context);
	}
	
	/**
	 * Each argument is followed by one space, so "echo a b" prints "a b ". With no arguments
	 * nothing is printed.
	 */
	private static void doEcho(Context context, String[] args) {
		if (args != null) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < args.length; ++i) {
				sb.append(args[i]).append(" ");
			}
			SmartMobile.singleton().println(sb.toString());
		}
	}
	
	/**
	 * Arguments are sent as an "argsLen" extra plus "arg0" to "argN-1"; for example "load x y"
	 * sends argsLen=2, arg0="x" and arg1="y". With no arguments no broadcast is sent.
	 */
	private static void doLoad(Context context, String[] args) {
		if (args == null) {
			return;
		}
        Intent toBroad = new Intent(BROADCAST_ACTION_LOAD);
        toBroad.putExtra("argsLen", args.length);
        for (int i = 0; i < args.length; ++i) {
        	toBroad.putExtra("arg" + i, args[i]);
        }
        context.sendBroadcast(toBroad);
	}
	
	/**
	 * The console and refresh broadcasts carry no extras, and their arguments are ignored.
	 */
	private static void doShowConsole(Context context, String[] args) {
        Intent toBroad = new Intent(BROADCAST_ACTION_SHOW_CONSOLE);
        context.sendBroadcast(toBroad);
	}
	
	private static void doHideConsole(Context context, String[] args) {
		Intent toBroad = new Intent(BROADCAST_ACTION_HIDE_CONSOLE);
		context.sendBroadcast(toBroad);
	}
	
	private static void doClearConsole(Context context, String[] args) {
		Intent toBroad = new Intent(BROADCAST_ACTION_CLEAR_CONSOLE);
		context.sendBroadcast(toBroad);
	}
	
	private static void doRefresh(Context context, String[] args) {
        Intent toBroad = new Intent(BROADCAST_ACTION_REFRESH);
        context.sendBroadcast(toBroad);
	}
	
	/**
	 * Starts MainActivity with a plain explicit intent that has no extras or flags.
	 */
	private static void gotoMain(Context context) {
		Intent intent = new Intent(context, MainActivity.class);
		context.startActivity(intent);
	}
}
