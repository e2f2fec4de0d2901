// Stand-in of the host kernel: a relationship of the database, found in the Context by id or physical id.
package matrix.db;

import java.util.List;
import java.util.Objects;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class Relationship {
	private final String id;
	private BusinessObject from;

	public Relationship(String id) {
		this.id = id;
	}

	public boolean exists(Context context) throws MatrixException {
		return context.findRelationship(id) != null;
	}

	public void open(Context context) throws MatrixException {
		Context.Entry entry = context.findRelationship(id);
		if (entry == null) {
			throw new MatrixException("relationship does not exist: " + id);
		}
		from = new BusinessObject(entry.fromId());
	}

	public void close(Context context) {
		from = null;
	}

	/** The from-side object, once the relationship is open. */
	public BusinessObject getFrom() {
		return from;
	}

	/** One result for each id that names a relationship; the selects are always id and physicalid. */
	public static List<RelationshipWithSelect> getSelectRelationshipData(Context context, StringList ids,
			StringList selects) throws MatrixException {
		return ids.stream().map(context::findRelationship).filter(Objects::nonNull).map(RelationshipWithSelect::new)
				.toList();
	}
}
