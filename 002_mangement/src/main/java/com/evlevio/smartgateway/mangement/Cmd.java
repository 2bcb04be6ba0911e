/*
 * Pairs a command name with its handling class, as used in Constant's cmd table.
 */
package com.evlevio.smartgateway.mangement;

public class Cmd {
	String cmd;
	@SuppressWarnings("rawtypes")
	Class cls;
	public Cmd(String cmd,Class cls){
		this.cmd=cmd;
		this.cls=cls;
	}
}
