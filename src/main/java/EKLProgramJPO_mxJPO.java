/*
 * Runs a knowledge script as a trigger program for one database event on a business object or
 * relationship. mxMain finds the script for the event and reads the transaction report, turning
 * the event object and the related objects into knowledge instances. It skips the run, returning
 * 0, for archive-vault operations and for objects already deleted in the transaction. It then
 * gathers macros from environment variables, some chosen by object kind and some by event name.
 * Instances and macros go to the execution manager, whose status code becomes the return code,
 * with a user message reported for each known error code.
 */
import com.dassault_systemes.i3dx.kwe.ERKweInstanceImpl;
import com.dassault_systemes.i3dx.kwe.MessagingUtil;
import com.dassault_systemes.knowledge_itfs.IKweExecutionManager;
import com.dassault_systemes.knowledge_itfs.IKweInstance;
import com.dassault_systemes.knowledge_itfs.IKweType;
import com.dassault_systemes.knowledge_itfs.KweInterfacesServices;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.json.Json;
import javax.json.JsonBuilderFactory;
import javax.json.JsonObjectBuilder;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;
import matrix.util.Pair;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Holds only static members. The entry point is mxMain, which expects the script name, object id
 * and event name as its first three arguments, in that order.
 */
public final class EKLProgramJPO_mxJPO {

	private static final XLogger _logger = XLoggerFactory.getXLogger("EKLProgramJPO");
	/**
	 * The performance logger gets one JSON line per metricsLogs call, separate from the debug and
	 * error output of _logger.
	 */
	private static final XLogger _loggerPerfo = XLoggerFactory.getXLogger("i3DXPerfoLogger");
	private static final JsonBuilderFactory builderFactory = Json.createBuilderFactory(null); 


	/**
	 * message Manager class
	 */
	private static class ClientTaskMsgManager implements IKweExecutionManager.IMessageManager {
		public ClientTaskMsgManager(final Context iContext) {
			_context = iContext;
		}
		
		Context _context = null;		

		/**
		 * All three callbacks only write to the debug log, so the script's notices, warnings and
		 * errors never reach the user through this class. User messages come from mxMain, based on
		 * the status code.
		 */
		public void noticeMessage(final String msg) throws Exception {
			_logger.debug("ClientTaskMsgManager: notice={}", msg);
		}

		public void warnMessage(final String msg) throws Exception {
			_logger.debug("ClientTaskMsgManager: warning={}", msg);
		}

		public void errorMessage(final String msg) throws Exception {
			_logger.debug("ClientTaskMsgManager: error={}", msg);
		}
	}

	/**
	 * Writes every map entry as a string field of one flat JSON object, logged at info level.
	 * Field order follows HashMap iteration, so it is not fixed.
	 */
	@SuppressWarnings("unused")
	private static void metricsLogs(Map<String, String> metrics) {
	//
	// Add key/value pairs to the JsonObjectBuilder
	//
		JsonObjectBuilder builder = builderFactory.createObjectBuilder();
		for (Map.Entry<String, String> pair : metrics.entrySet()) {
			builder.add(pair.getKey(), pair.getValue());
		}
		_loggerPerfo.info(builder.build().toString());
	}

	/**
	 * Times only the script lookup. elapsed uses Duration's ISO-8601 text, so 15 ms is logged as
	 * PT0.015S, and start uses Instant's ISO form.
	 */
	@SuppressWarnings("unused")
	private static void metricsEKLProgramJPO(Context context, String scriptName, String eventName,
			Duration elapsed, Instant start, String objectID) {
		Map<String,String> metrics = new HashMap<String, String>();

		metrics.put("operation_name", "EKLProgramJPO");
		metrics.put("context_id", context.getSession().getSessionId());
		metrics.put("kernel_event", eventName);
		metrics.put("script", scriptName);
		metrics.put("elapsed", elapsed.toString());
		metrics.put("object_id", objectID);
		metrics.put("start", start.toString());
		metricsLogs(metrics);
	}
	
	public static final String BUSINESSOBJECT="businessobject";
	public static final String RELATIONSHIP="relationship";
	
	/**
	 * Any kind other than the two constants gives false without a database call, including the
	 * "path" lines of the transaction report. The switch matches case-sensitively.
	 */
	private static boolean exists(Context ctx, String id, String kind) throws MatrixException {
		switch(kind) {
		case BUSINESSOBJECT: return (new BusinessObject(id)).exists(ctx);
		case RELATIONSHIP: return (new Relationship(id)).exists(ctx);
		}
		return false;
	}
	
	/**
	 * For an unknown kind it logs an error and returns null. Callers compare the archive name
	 * against this value with equals, so null never counts as archived.
	 */
	private static String getVault(Context ctx, String id, String kind) throws MatrixException {
		switch(kind) {
		case BUSINESSOBJECT: return (new BusinessObject(id)).getVault(ctx);
		// The vault of a relationship is taken from its from-side object, which needs the
		// relationship opened first, and closed again once it is read.
		case RELATIONSHIP: Relationship r = new Relationship(id);
			r.open(ctx);
			try {
				return r.getFrom().getVault(ctx);
			} finally {
				r.close(ctx);
			}
		}
		_logger.error("getVault - Unknown object kind for  {} {}",id,kind);
		
		return null;
	}	

	
	/**
	 * Compared by exact, case-sensitive equality with the vault names read from the database.
	 */
	private static final String _ARCHIVE_VAULT_ = "vplm_archive";

	/**
	 * Tested with contains, which is case-sensitive, unlike the equalsIgnoreCase checks in mxMain.
	 * Membership marks the event object read-only and decides which related report lines are
	 * dropped.
	 */
	private static Set<String> READONLY_EVENTS = Stream.of("Copy", "BatchClone", "MajorRevision", "BatchRevise").collect(Collectors.toSet());
	
	/**
	 * Returns 0 for every skip (archive operation or deleted object), -2 when no script matches
	 * the event, -3 when no event object was built, and otherwise the execution status code.
	 */
	public static int mxMain(final matrix.db.Context context, final String args[]) throws Exception {
		_logger.debug("-- EKLProgramJPO execution --");

		int hr = 0;
		// Fewer than three arguments throws ArrayIndexOutOfBoundsException before anything is
		// logged or reported.
		String scriptName = args[0];
		String objectID = args[1];
		String eventName = args[2];

		_logger.debug("EKLProgramJPO - input script : {}", scriptName);
		_logger.debug("EKLProgramJPO - input objectid : {}", objectID);
		_logger.debug("EKLProgramJPO - input event : {}", eventName);
		
		_logger.debug("EKLProgramJPO - retrieve IKweScript : {}", scriptName);
		String report = null;

		IKweExecutionManager executionManager = KweInterfacesServices.getExecutionManager();
		Instant start = Instant.now();
		IKweExecutionManager.IKweScript kweScript = executionManager.getScriptFromParameter(eventName, scriptName);
		metricsEKLProgramJPO(context, scriptName, eventName, Duration.between(start, Instant.now()), start, objectID);
		
		Map<String, String> userDataForMessaging = new HashMap<String, String>();
		// Keeps the text after the last slash and drops the final character. For example,
		// "rules/Check1;" gives substring(6, 12), which is "Check1". With no slash, lastIndexOf
		// returns -1, so the copy starts at index 0.
		userDataForMessaging.put("SCRIPT", scriptName.substring(scriptName.lastIndexOf("/")+1, scriptName.length()-1));
		userDataForMessaging.put("OBJECTID", objectID);
		userDataForMessaging.put("INVOCATION", MQLCommand.exec(context, "get env INVOCATION"));
		userDataForMessaging.put("EVENT", eventName);

		// The messaging data is filled in before this check, so even the not-found report carries
		// the script, object, invocation and event.
		if (kweScript == null) {
			_logger.error("	script not found {}", scriptName);
			MessagingUtil.reportUXMessage(context, "IKweScript not found", userDataForMessaging);
			_logger.error("EKLProgramJPO - exiting with code : {}", -2);
			return -2;
		}
		// Each report line is read as "kind|id|...", and the fields from index 3 onward are the
		// event names recorded for that entry.
		report = MQLCommand.exec(context, "print transaction report");
		_logger.debug("EKLProgramJPO - full report : \n{}", report);

		// The regex is an escaped newline, so this splits on line breaks. Trailing empty lines are
		// dropped by String.split.
		String[] alldata = report.split("\\\n");
		int nbline = alldata.length;

		// Capacity 1 suits the usual single event object. Batch events may add a second,
		// type-based instance below.
		List<IKweInstance> eventDataKweB = new ArrayList<IKweInstance>(1);
		List<IKweInstance> relatedDataKwe = new ArrayList<IKweInstance>(nbline);

//		check for Batch Clone to configure reporting
		
		if (eventName.equalsIgnoreCase("batchclone")) {
			// Checked before any report line is read, so a clone whose first target lies in the
			// archive vault returns 0 without building any instance.
			String objectsMapList = MQLCommand.exec(context, "get env BATCHCLONEMAP");
			if (isArchiveBatchCloneOperation(context, objectsMapList)) {
				_logger.debug("ignoring object in Archive Vault for BatchClone: {}", objectsMapList );
				return 0; // not failure here: skip
			}
		}

//		fill or instances array 
		for (int i = 0; i < nbline; i++) {
			_logger.debug("EKLProgramJPO - reportLine : {}", alldata[i]);
			String[] split = alldata[i].split("\\|");
			String kind = split[0];
			String id = split[1];

			// Existence is queried before the path test. For path lines it is false anyway,
			// because exists knows only the two kinds.
			boolean objectExists = exists(context, id, kind);
			if ( kind.equalsIgnoreCase("path") ) {
				_logger.debug("ignoring Path: {}", id );
				continue; // not failure here: skip
			}
			
			// Only the line whose id equals the objectID argument exactly becomes the event
			// object. Every other line is a candidate related object.
			if (id.equals(objectID)) {
				// skip objects located in the archive vault if the operation (event) is on them
				if (isArchiveOperation(context, objectExists, kind, id, eventName))  {
					_logger.debug("ignoring object in Archive Vault: {}", id);
					return 0; // not failure here: skip
				}
				
				// An event object missing from the database was deleted in this transaction. The
				// run stops, except for a delete event, which may act on an object that no longer
				// exists.
				if (!objectExists && !eventName.equalsIgnoreCase("delete")) {
					_logger.info("EKLProgramJPO - The {} {} is deleted in the transaction, the script {} will not be executed for the event {}",
						kind, objectID, scriptName, eventName);
					return 0; // not failure here: skip. Note Delete(=disconnect) on deleted object is valid
				}

				boolean readOnly = READONLY_EVENTS.contains(eventName);
				ERKweInstanceImpl kb = new ERKweInstanceImpl(context, id, kind, readOnly);
				
				eventDataKweB.add(kb);
			}
			else {
				// A related line is dropped when every event from index 3 onward is read-only. For
				// example, "...|Copy|BatchClone" is dropped and "...|Copy|Modify" is kept. A line
				// with fewer than four fields gives an empty stream, allMatch is then true, and
				// that line is dropped too.
				boolean fReset = Stream.of(split).skip(3).allMatch(READONLY_EVENTS::contains);
				if (!fReset) {
					IKweInstance kb = new ERKweInstanceImpl(context, id, kind);
					relatedDataKwe.add(kb);
				}
			}
		}
		
		// Batch events always get an extra instance built from a type name. Depending on the
		// report, it is either the only event object or the second one.
		if (eventName.equalsIgnoreCase("BatchClone") || eventName.equalsIgnoreCase("BatchRevise")) {
			String typeBatchName = null;

			// When the object id argument is the literal text ${OBJECTID}, the type name comes
			// from TYPE. Otherwise it comes from RELTYPE.
			if (objectID.equals("${OBJECTID}")) {
				typeBatchName = MQLCommand.exec(context, "get env TYPE");
			}
			else {
				typeBatchName = MQLCommand.exec(context, "get env RELTYPE");
			}
				
			IKweType typeBatch = KweInterfacesServices.getKweDictionary().findType(context, typeBatchName);
			IKweInstance kb = KweInterfacesServices.getKweValueFactory().createInstanceFromType(context, typeBatch, null);
			
			eventDataKweB.add(kb);
		}

		// Reached when the report had no line for objectID and the event is not a batch one.
		if (eventDataKweB.isEmpty()) {
			MessagingUtil.reportUXMessage(context, "invalid event object : " + objectID, userDataForMessaging);
			_logger.error("EKLProgramJPO - invalid event object : {}", objectID);
			hr = -3;
			return hr;
		}

		// call runScript
		_logger.debug("EKLProgramJPO - ClientTaskMsgManager ");
		final ClientTaskMsgManager msgManager = new ClientTaskMsgManager(context);

		// Execute script
		_logger.debug("EKLProgramJPO - adding macros...");
		Map<String, Object> macros;

		// Batch events get only the TYPE object macro. Other events get the full per-kind set from
		// retrieveObjectMacros.
		if (eventName.equalsIgnoreCase("BatchClone") || eventName.equalsIgnoreCase("BatchRevise")) { // add specific macros
			macros = retrieveObjectMacrosForBatchOperations(context, eventDataKweB);
		} else {
			macros = retrieveObjectMacros(context, eventDataKweB);
		}
		// Event macros are merged last, so any key present in both maps takes the event's value.
		macros.putAll(retrieveEventMacros(context, eventName));
		_logger.debug("EKLProgramJPO - execute");
		IKweExecutionManager.Status status = executionManager.execute(context, msgManager, 
				eventDataKweB, relatedDataKwe, 
				kweScript, macros);

		_logger.debug("EKLProgramJPO - HR = {}", status.hr());
		// Each known error code reports a user message. For any other code, no message is sent,
		// and the code is returned unchanged either way.
		switch (status.hr()) {
		case -4:
		case -1: { // The report has the error
			String MsgUserError = "internal error";
			// The status text replaces the generic message only when an exception is attached to
			// the status.
			if (status.exc() != null) {
				MsgUserError = status.toString();
			}
			MessagingUtil.reportUXMessage(context, MsgUserError, userDataForMessaging);
			_logger.error("EKLProgramJPO - internal error: {} ", MsgUserError);
			break; }

			// Case Arguments errors and IKweScript not implemented
		case -3: {
			String errorMsg = "invalid arguments";

			if (status.exc() != null) {
				errorMsg = status.toString();
			}
			MessagingUtil.reportUXMessage(context, errorMsg, userDataForMessaging);
			_logger.error("EKLProgramJPO - invalid arguments: {} ", errorMsg);
			break; }
		case -2: {
			// script not runnable
			MessagingUtil.reportUXMessage(context, "non runnable script : " + scriptName, userDataForMessaging);
			_logger.error("EKLProgramJPO - non runnable script : {}", scriptName);
			break; }
		default:
		}

		hr = status.hr();
		_logger.debug("EKLProgramJPO - exiting with code : {}", hr);
		return hr;
	}

// retrieve the macros for batch events
	
	private static Map<String, Object> retrieveObjectMacrosForBatchOperations(matrix.db.Context context,
			List<IKweInstance> eventDataKwe) throws MatrixException {
		Map<String, Object> macros = new HashMap<String, Object>();

		// Uses the first event instance. That is the report's event object when the report listed
		// it, and otherwise the type-based instance added for batch events.
		macros.put("TYPE", eventDataKwe.get(0).getType().toString());
		
		_logger.info("macros added for batch operations: {}", macros.toString());

		return macros;
	}

	private static Map<String, Object> retrieveObjectMacros(matrix.db.Context context,
			List<IKweInstance> eventDataKwe) throws MatrixException {
		Map<String, Object> macros = new HashMap<String, Object>();
		// The cast holds on this path because, outside batch events, mxMain adds only
		// ERKweInstanceImpl objects to the list. An empty list never gets here, since mxMain
		// returns -3 first.
		ERKweInstanceImpl kb = (ERKweInstanceImpl) eventDataKwe.get(0);
		String result = "";

		// PHYSICALID is read for both kinds. The rest depends on whether the event object is a
		// relationship.
		result = MQLCommand.exec(context, "get env PHYSICALID");
		macros.put("PHYSICALID", result);

		if (!kb.isRel()) {
			// Attributes
			result = MQLCommand.exec(context, "get env NAME");
			macros.put("NAME", result);
			result = MQLCommand.exec(context, "get env ORGANIZATION");
			macros.put("ORGANIZATION", result);
			result = MQLCommand.exec(context, "get env OWNER");
			macros.put("OWNER", result);
			result = MQLCommand.exec(context, "get env POLICY");
			macros.put("POLICY", result);
			result = MQLCommand.exec(context, "get env PROJECT");
			macros.put("PROJECT", result);
			result = MQLCommand.exec(context, "get env REVISION");
			macros.put("REVISION", result);
			// type only for bo
			result = MQLCommand.exec(context, "get env TYPE");
			macros.put("TYPE", result);

		} else {
			// relation
			// type only for rel (not in bo)
			result = MQLCommand.exec(context, "get env RELTYPE");
			macros.put("RELTYPE", result);
			// from object
			result = MQLCommand.exec(context, "get env FROMOBJECTID");
			// FROM and TO are built as business object instances from the end ids given in the
			// environment.
			IKweInstance kb1 = new ERKweInstanceImpl(context, result, BUSINESSOBJECT);
			macros.put("FROM", kb1);
			// to object
			result = MQLCommand.exec(context, "get env TOOBJECTID");
			IKweInstance kb2 = new ERKweInstanceImpl(context, result, BUSINESSOBJECT);
			macros.put("TO", kb2);
			

		}

		_logger.debug("macros added: {} ", macros.toString());

		return macros;
	}

	// macros on the event
	private static Map<String, Object> retrieveEventMacros(matrix.db.Context context, String eventName) throws MatrixException {
		// Each event name is tested in its own if, case-insensitively. An event matching none of
		// them gets only the EVENT macro.
		Map<String, Object> macros = new HashMap<String, Object>();
		String result2 = "";

//		Retrieve all information related to the event
		macros.put("EVENT", MQLCommand.exec(context, "get env EVENT"));

		if (eventName.equalsIgnoreCase("ChangeName")) {
			macros.put("NEWNAME", MQLCommand.exec(context, "get env NEWNAME"));
		}

		if (eventName.equalsIgnoreCase("ChangeOwner")) {
			macros.put("NEWOWNER", MQLCommand.exec(context, "get env NEWOWNER"));
		}

		// Connect and Disconnect both set CONNECTION and wrap the relationship id read from the
		// environment: the new one for Connect, the old one for Disconnect.
		if (eventName.equalsIgnoreCase("Connect")) {
			macros.put("CONNECTION", MQLCommand.exec(context, "get env CONNECTION"));
			result2 = MQLCommand.exec(context, "get env NEWRELID");
			IKweInstance kb3 = new ERKweInstanceImpl(context, result2, RELATIONSHIP);
			macros.put("NEWREL", kb3);
		}

		// Copy and majorrevision both expose the created object under NEWOBJECT, as a business
		// object instance.
		if (eventName.equalsIgnoreCase("Copy")) {
			result2 = MQLCommand.exec(context, "get env NEWOBJECTID");
			IKweInstance kb3 = new ERKweInstanceImpl(context, result2, BUSINESSOBJECT);
			macros.put("NEWOBJECT", kb3);
		}

		if (eventName.equalsIgnoreCase("Demote") || eventName.equalsIgnoreCase("Promote")) {
			macros.put("STATENAME", MQLCommand.exec(context, "get env STATENAME"));
			macros.put("NEXTSTATE", MQLCommand.exec(context, "get env NEXTSTATE"));
		}

		if (eventName.equalsIgnoreCase("Disconnect")) {
			macros.put("CONNECTION", MQLCommand.exec(context, "get env CONNECTION"));
			result2 = MQLCommand.exec(context, "get env OLDRELID");
			IKweInstance kb3 = new ERKweInstanceImpl(context, result2, RELATIONSHIP);
			macros.put("OLDREL", kb3);
		}

		if (eventName.equalsIgnoreCase("modifyattribute")) {
			macros.put("ATTRDEFAULT", MQLCommand.exec(context, "get env ATTRDEFAULT"));
			macros.put("ATTRNAME", MQLCommand.exec(context, "get env ATTRNAME"));
			macros.put("ATTRTYPE", MQLCommand.exec(context, "get env ATTRTYPE"));
			macros.put("ATTRTYPEKIND", MQLCommand.exec(context, "get env ATTRTYPEKIND"));
			macros.put("ATTRVALUE", MQLCommand.exec(context, "get env ATTRVALUE"));
			macros.put("NEWATTRVALUE", MQLCommand.exec(context, "get env NEWATTRVALUE"));
		}

		if (eventName.equalsIgnoreCase("modifydescription")) {
			macros.put("DESCRIPTION", MQLCommand.exec(context, "get env DESCRIPTION"));
			macros.put("NEWDESCRIPTION", MQLCommand.exec(context, "get env NEWDESCRIPTION"));
		}

		if (eventName.equalsIgnoreCase("majorrevision")) {
			macros.put("NEWREVISION", MQLCommand.exec(context, "get env NEWREVISION"));
			result2 = MQLCommand.exec(context, "get env NEWOBJECTID");
			IKweInstance kb3 = new ERKweInstanceImpl(context, result2, BUSINESSOBJECT);
			macros.put("NEWOBJECT", kb3);
		}

		// The map macro is null when its environment variable is empty, because retrieveMapObjects
		// returns null in that case.
		if (eventName.equalsIgnoreCase("batchclone")) {
			macros.put("BATCHCLONEMAP", retrieveMapObjects(context, "BATCHCLONEMAP"));
		}
		if (eventName.equalsIgnoreCase("batchrevise")) {
			macros.put("BATCHREVISEMAP", retrieveMapObjects(context, "BATCHREVISEMAP"));
		}
		if (eventName.equalsIgnoreCase("addinterface")) {
			macros.put("NEWINTERFACE", MQLCommand.exec(context, "get env NEWINTERFACE"));
		}
		if (eventName.equalsIgnoreCase("removeinterface")) {
			macros.put("OLDINTERFACE", MQLCommand.exec(context, "get env OLDINTERFACE"));
		}

		_logger.debug("macros added: {} ", macros.toString());

		return macros;
	}

	// maps the physical ids of the listed objects and relationships to their ids
	private static Map<String, String> createMapIDObjects(matrix.db.Context context, String[] allRel)
			throws MatrixException {
		// Each entry looks like "Babc,Rdef". The first character gives the kind: "B" for a
		// business object, anything else for a relationship. It is stripped before the id is
		// listed.
		Map<String, String> values = new HashMap<String, String>();
		StringList listRel = new StringList();
		StringList listBO = new StringList();

		_logger.info("EKLProgramJPO - Creating Objects Map IDs");
		for (String data : allRel) {
			for (String dataObj : data.split(","))
				if (dataObj.startsWith("B"))
					listBO.add(dataObj.substring(1));
				else
					listRel.add(dataObj.substring(1));
		}
//create map
		StringList objectSelects = new StringList();

		objectSelects.add("id");
		objectSelects.add("physicalid");

		// Provide a list of object Ids and an array of field names to get field values
		// for.
		if (listBO.size() > 0) {
			// One bulk select per kind, each skipped when its list is empty, so a map holding only
			// business objects never queries relationships.
			Iterator itrObjs = BusinessObject.getSelectBusinessObjectData(context, listBO, objectSelects, false)
					.iterator();
			while (itrObjs.hasNext()) {
				BusinessObjectWithSelect busWithSel = (BusinessObjectWithSelect) itrObjs.next();
				// Keyed by physical id, with the business object id as the value.
				values.put(busWithSel.getPhysicalId(context), busWithSel.getObjectId(context));
			}
		}
		// relationships
		objectSelects = new StringList();

		objectSelects.add("id");
		objectSelects.add("physicalid");
		if (listRel.size() > 0) {
			Iterator itrObjs = Relationship.getSelectRelationshipData(context, listRel, objectSelects).iterator();
			while (itrObjs.hasNext()) {
				RelationshipWithSelect relWithSel = (RelationshipWithSelect) itrObjs.next();
				// For relationships the stored value is the one returned by getName, keyed by
				// physical id.
				values.put(relWithSel.getPhysicalId(context), relWithSel.getName());
			}
		}

		return values;
	}

	private static List<Pair<IKweInstance, IKweInstance>> retrieveMapObjects(matrix.db.Context context, String mapName)
			throws MatrixException {
		String value = MQLCommand.exec(context, "get env " + mapName);
		_logger.debug("EKLProgramJPO - retrieveMapObjects {} : {}", mapName, value);

		// An unset or empty variable yields null rather than an empty list.
		if (value == null || value.isEmpty()) {
			return null;
		}

		String[] allRel = value.split(";");
		int nbLine = allRel.length;
		List<Pair<IKweInstance, IKweInstance>> result = new ArrayList(nbLine);
		// createMap of ID
		Map<String, String> mapID = createMapIDObjects(context, allRel);

		for (int i = 0; i < nbLine; i++) {
			String[] inline = allRel[i].split(",");
			// The stripped id is looked up as a physical id. An id with no entry in the map gives
			// a null id to the instance.
			ERKweInstanceImpl kbFrom = new ERKweInstanceImpl(context, mapID.get(inline[0].substring(1)),
					(inline[0].startsWith("B") ? BUSINESSOBJECT : RELATIONSHIP));
			ERKweInstanceImpl kbTo = new ERKweInstanceImpl(context, mapID.get(inline[1].substring(1)),
					(inline[1].startsWith("B") ? BUSINESSOBJECT : RELATIONSHIP));

			// Stored as (target, source). For example, "Babc,Bdef" adds a pair whose first
			// instance wraps the id for def and whose second wraps the id for abc.
			result.add(Pair.make(kbTo, kbFrom));
		}
		_logger.debug("retrieveMapObjects : {} ", result.toString());

		return result;
	}
	
	private static boolean isArchiveOperation(Context context, boolean objectExists, String kind, String id, String event) throws MatrixException {
		boolean result = false; 
		
		// An object that does not exist gets no vault, so it never counts as archived.
		String vaultName = objectExists ? getVault(context, id, kind) : null;
		_logger.debug("object Vault={}", vaultName );
		
		if ( _ARCHIVE_VAULT_.equals(vaultName) ) { 
			result = true; // object is in the archive vault
		}
		
		// For a copy, the new object is also checked, using the same kind as the source.
		if ( !result && event.equalsIgnoreCase("copy") ) {
			String newId = MQLCommand.exec(context, "get env NEWOBJECTID");

			vaultName = exists(context, newId, kind) ? getVault(context, newId, kind) : null ;
			_logger.debug("new object Vault={}", vaultName);
			if ( _ARCHIVE_VAULT_.equals(vaultName)) {
				result = true; // copy goes to the archive vault
			}
		}		
		return result;
	}

	private static boolean isArchiveBatchCloneOperation(Context context, String objectsMapList) throws MatrixException {
		boolean result = false;

		if (objectsMapList == null || objectsMapList.isEmpty()) {
			return result;
		}

		// Only the second element of the first entry is checked. For "Babc,Bdef;Bghi,Bjkl", def is
		// tested as a business object, and ghi and jkl are never examined.
		String[] allRel = objectsMapList.split(";");
		int nbLine = allRel.length;
		String id = null;
		String kind = null;
		// A value made only of separators, such as ";", splits to an empty array, which this guard
		// turns into false.
		if ( nbLine > 0) {
			String[] inline = allRel[0].split(",");
			kind = inline[1].startsWith("B") ? BUSINESSOBJECT : RELATIONSHIP;
			id = inline[1].substring(1);
		
			String vaultName = exists(context, id, kind) ? getVault(context, id, kind) : null;
			_logger.debug("target object Vault={}", vaultName );
			if (_ARCHIVE_VAULT_.equals(vaultName)) {
				result = true;
			}
		}
		
		return result;
	}

}
