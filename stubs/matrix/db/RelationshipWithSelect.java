// Stand-in of the host kernel: the selected physical id of one relationship; its name is its id.
package matrix.db;

public class RelationshipWithSelect {
	private final Context.Entry entry;

	RelationshipWithSelect(Context.Entry entry) {
		this.entry = entry;
	}

	public String getPhysicalId(Context context) {
		return entry.physicalId();
	}

	public String getName() {
		return entry.id();
	}
}
