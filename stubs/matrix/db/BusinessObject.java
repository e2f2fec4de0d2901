// Stand-in of the host kernel: a business object of the database, found in the Context by id or physical id.
package matrix.db;

import java.util.List;
import java.util.Objects;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class BusinessObject {
	private final String id;

	public BusinessObject(String id) {
		this.id = id;
	}

	public boolean exists(Context context) throws MatrixException {
		return context.findObject(id) != null;
	}

	public String getVault(Context context) throws MatrixException {
		Context.Entry entry = context.findObject(id);
		if (entry == null) {
			throw new MatrixException("business object does not exist: " + id);
		}
		return entry.vault();
	}

	/** One result for each id that names an object; the selects are always id and physicalid. */
	public static List<BusinessObjectWithSelect> getSelectBusinessObjectData(Context context, StringList ids,
			StringList selects, boolean unused) throws MatrixException {
		return ids.stream().map(context::findObject).filter(Objects::nonNull).map(BusinessObjectWithSelect::new)
				.toList();
	}
}
