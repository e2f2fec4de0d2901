// Stand-in of the host kernel: the session of one trigger call. It holds the host's data that the
// other stand-ins answer from: the trigger's environment, the transaction report, the objects and
// relationships of the database, and the messages reported to the user.
package matrix.db;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Context {
	/** An object or a relationship of the database; an object has no ends, a relationship no vault. */
	public record Entry(String id, String physicalId, String type, String vault, String fromId, String toId) {
	}

	public static final class Session {
		private final String sessionId = UUID.randomUUID().toString();

		public String getSessionId() {
			return sessionId;
		}
	}

	private final Session session = new Session();
	private final Map<String, String> env = new HashMap<String, String>();
	private final List<String> report = new ArrayList<String>();
	private final List<Entry> objects = new ArrayList<Entry>();
	private final List<Entry> relationships = new ArrayList<Entry>();
	private final List<String> messages = new ArrayList<String>();

	public Session getSession() {
		return session;
	}

	/** Sets environment variables, given as name, value, name, value... */
	public Context setEnv(String... namesAndValues) {
		for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
			env.put(namesAndValues[i], namesAndValues[i + 1]);
		}
		return this;
	}

	public Context addReportLine(String line) {
		report.add(line);
		return this;
	}

	public Context addObject(String id, String physicalId, String type, String vault) {
		objects.add(new Entry(id, physicalId, type, vault, null, null));
		return this;
	}

	public Context addRelationship(String id, String physicalId, String type, String fromId, String toId) {
		relationships.add(new Entry(id, physicalId, type, null, fromId, toId));
		return this;
	}

	/** The messages reported to the user, in order. */
	public List<String> getMessages() {
		return messages;
	}

	String getEnv(String name) {
		return env.getOrDefault(name, "");
	}

	String getReport() {
		return String.join("\n", report);
	}

	/** The object with this id or physical id, or null. */
	public Entry findObject(String id) {
		return find(objects, id);
	}

	/** The relationship with this id or physical id, or null. */
	public Entry findRelationship(String id) {
		return find(relationships, id);
	}

	private static Entry find(List<Entry> entries, String id) {
		for (Entry entry : entries) {
			if (entry.id().equals(id) || entry.physicalId().equals(id)) {
				return entry;
			}
		}
		return null;
	}
}
