// Stand-in of the host kernel: the selected id and physical id of one business object.
package matrix.db;

public class BusinessObjectWithSelect {
	private final Context.Entry entry;

	BusinessObjectWithSelect(Context.Entry entry) {
		this.entry = entry;
	}

	public String getPhysicalId(Context context) {
		return entry.physicalId();
	}

	public String getObjectId(Context context) {
		return entry.id();
	}
}
