package com.ixvatro.common.commands;

import java.util.HashMap;

/**
 * A named command that a view hands its listener, with named parameters.
 */
public class Command {

	private final String command;
	private final HashMap<String, Object> parameters = new HashMap<String, Object>();

	public Command(String command) {
		this.command = command;
	}

	public String getCommand() {
		return command;
	}

	public void setParameter(String name, Object value) {
		parameters.put(name, value);
	}

	public Object getParameter(String name) {
		return parameters.get(name);
	}
}
