// Stand-in of the host: the knowledge instance of a business object or relationship of the database.
package com.dassault_systemes.i3dx.kwe;

import com.dassault_systemes.knowledge_itfs.IKweInstance;
import com.dassault_systemes.knowledge_itfs.IKweType;
import com.dassault_systemes.knowledge_itfs.KweInterfacesServices;

import matrix.db.Context;

public class ERKweInstanceImpl implements IKweInstance {
	private final Context context;
	private final String id;
	private final String kind;
	private final boolean readOnly;

	public ERKweInstanceImpl(Context context, String id, String kind) {
		this(context, id, kind, false);
	}

	public ERKweInstanceImpl(Context context, String id, String kind, boolean readOnly) {
		this.context = context;
		this.id = id;
		this.kind = kind;
		this.readOnly = readOnly;
	}

	public boolean isRel() {
		return "relationship".equals(kind);
	}

	/** The type read from the host's data, or null when nothing has this id. */
	@Override
	public IKweType getType() {
		Context.Entry entry = isRel() ? context.findRelationship(id) : context.findObject(id);
		return entry == null ? null : KweInterfacesServices.getKweDictionary().findType(context, entry.type());
	}

	@Override
	public String toString() {
		return kind + " " + id + " " + getType() + (readOnly ? " read-only" : " writable");
	}
}
