// Stand-in of the host's knowledge-script engine, one for the process: scripts are registered with
// it by name and run on exactly the inputs that execute is given.
package com.dassault_systemes.knowledge_itfs;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import matrix.db.Context;

public final class ScriptEngine implements IKweExecutionManager {
	private final Map<String, IKweScript> scripts = new ConcurrentHashMap<String, IKweScript>();

	public void register(String name, IKweScript script) {
		scripts.put(name, script);
	}

	@Override
	public IKweScript getScriptFromParameter(String eventName, String scriptName) {
		return scripts.get(scriptName);
	}

	@Override
	public Status execute(Context context, IMessageManager messages, List<IKweInstance> eventInstances,
			List<IKweInstance> relatedInstances, IKweScript script, Map<String, Object> macros) {
		try {
			return script.run(context, messages, eventInstances, relatedInstances, macros);
		} catch (Exception e) {
			return new Status(-1, e);
		}
	}
}
