// Stand-in of the host's knowledge interfaces: the entry points to the script engine, the type
// dictionary and the value factory.
package com.dassault_systemes.knowledge_itfs;

import matrix.db.Context;

public final class KweInterfacesServices {
	public interface IKweDictionary {
		IKweType findType(Context context, String name);
	}

	public interface IKweValueFactory {
		IKweInstance createInstanceFromType(Context context, IKweType type, Object value);
	}

	private static final ScriptEngine ENGINE = new ScriptEngine();

	public static ScriptEngine getExecutionManager() {
		return ENGINE;
	}

	/** Every name is a type of the stand-in's dictionary. */
	public static IKweDictionary getKweDictionary() {
		return (context, name) -> new IKweType() {
			@Override
			public String toString() {
				return name;
			}
		};
	}

	/** An instance of the type with no object behind it. */
	public static IKweValueFactory getKweValueFactory() {
		return (context, type, value) -> new IKweInstance() {
			@Override
			public IKweType getType() {
				return type;
			}

			@Override
			public String toString() {
				return "instance of " + type;
			}
		};
	}
}
