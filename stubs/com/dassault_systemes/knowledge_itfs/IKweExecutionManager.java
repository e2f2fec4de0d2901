// Stand-in of the host's knowledge interfaces: the engine that finds and runs knowledge scripts.
package com.dassault_systemes.knowledge_itfs;

import java.util.List;
import java.util.Map;

import matrix.db.Context;

public interface IKweExecutionManager {
	/** Takes the messages a script sends while it runs. */
	interface IMessageManager {
		void noticeMessage(String msg) throws Exception;

		void warnMessage(String msg) throws Exception;

		void errorMessage(String msg) throws Exception;
	}

	/** A knowledge script; in the stand-in engine it is Java code run on the inputs that execute hands it. */
	interface IKweScript {
		Status run(Context context, IMessageManager messages, List<IKweInstance> eventInstances,
				List<IKweInstance> relatedInstances, Map<String, Object> macros) throws Exception;
	}

	/** The code a script returned, and the exception that made it fail, if any. */
	record Status(int hr, Exception exc) {
		@Override
		public String toString() {
			return "code " + hr + (exc == null ? "" : ": " + exc);
		}
	}

	IKweScript getScriptFromParameter(String eventName, String scriptName);

	Status execute(Context context, IMessageManager messages, List<IKweInstance> eventInstances,
			List<IKweInstance> relatedInstances, IKweScript script, Map<String, Object> macros);
}
