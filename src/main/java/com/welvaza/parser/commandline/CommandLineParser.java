// Parses command line switches written "-name value" (or "-name" alone) against a list of switch definitions.
package com.welvaza.parser.commandline;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import user.CustomException;

public class CommandLineParser {
	/**
	 * A switch definition. The type is lower-cased, so "INT" and "int" both get the integer check
	 * in parse. Only "none", "int" and "xfile" are handled specially; any other type, such as
	 * "string", takes one value without checks.
	 */
	public static class SwitchDef {
		private String type;
		private String name;
		private String defaultValue;
		private String description;

		public SwitchDef(String type, String name, String description) {
			// With no default, getString returns null when the switch is absent.
			this(type, name, null, description);
		}

		public SwitchDef(String type, String name, String defaultValue, String description) {
			this.type = type.toLowerCase();
			this.name = name;
			this.defaultValue = defaultValue;
			this.description = description;
		}
	}

	private SwitchDef[] switches;
	/**
	 * Parsed switches, keyed by definition name. A "none" switch is stored with a null value, so
	 * isSet can still tell it apart from an absent switch. A switch given twice keeps its last
	 * value.
	 */
	private Map<String, String> values = new HashMap<String, String>();

	public CommandLineParser(SwitchDef[] switches) {
		this.switches = switches;
	}

	public void parse(String[] args) throws CustomException {
		for(int i = 0; i < args.length; i++) {
			String arg = args[i];
			// An argument must be a dash plus at least one character: "foo" and "-" alone both
			// fail here.
			if(!arg.startsWith("-") || arg.length() < 2)
				throw new CustomException("Unexpected argument: " + arg);
			SwitchDef def = find(arg.substring(1));
			if(null == def)
				throw new CustomException("Unknown switch: " + arg);
			if("none".equals(def.type)) {
				values.put(def.name, null);
				continue;
			}
			if(i + 1 >= args.length)
				throw new CustomException("Missing value for switch " + arg + " (" + def.description + ")");
			// The pre-increment consumes the value, so the loop does not read it as a switch. A
			// value may itself start with "-", as in "-dbpassword -x".
			String value = args[++i];
			if("int".equals(def.type)) {
				try {
					// The parsed number is discarded; this only validates the value, and getInt
					// parses it again later.
					Integer.parseInt(value.trim());
				} catch(NumberFormatException e) {
					throw new CustomException("Switch " + arg + " needs an integer value, not: " + value);
				}
			} else if("xfile".equals(def.type) && !new File(value).isFile()) {
				throw new CustomException("File given to switch " + arg + " does not exist: " + value);
			}
			values.put(def.name, value);
		}
	}

	private SwitchDef find(String name) {
		for(SwitchDef def: switches) {
			// Names match exactly and case-sensitively. If two definitions share a name, the first
			// one wins.
			if(def.name.equals(name))
				return def;
		}
		return null;
	}

	public boolean isSet(String name) {
		return values.containsKey(name);
	}

	public String getString(String name) {
		// containsKey is checked rather than a null result, because a set "none" switch maps to
		// null and must not fall back to the default.
		if(values.containsKey(name))
			return values.get(name);
		SwitchDef def = find(name);
		return null == def ? null : def.defaultValue;
	}

	public Integer getInt(String name) {
		String value = getString(name);
		// Returns null when the switch is absent and has no default. Surrounding spaces are
		// trimmed, as in parse.
		return null == value ? null : Integer.valueOf(value.trim());
	}

	public File getFile(String name) {
		String value = getString(name);
		return null == value ? null : new File(value);
	}
}
