import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonObject;

import org.junit.jupiter.api.Test;

import com.dassault_systemes.knowledge_itfs.IKweExecutionManager.Status;
import com.dassault_systemes.knowledge_itfs.IKweInstance;
import com.dassault_systemes.knowledge_itfs.KweInterfacesServices;

import matrix.db.Context;

/** Calls mxMain as the host does: a transaction in a Context, a registered script, three arguments. */
class EKLProgramJPOTest {
	/**
	 * Key under which the constructor registers the recording script; run(context, objectId,
	 * event) always passes it.
	 */
	private static final String SCRIPT = "[Rules/Check]";

	/**
	 * Written only by the registered script, so they hold the inputs of the latest call that
	 * reached it.
	 */
	private List<IKweInstance> events;
	private List<IKweInstance> related;
	private Map<String, Object> macros;
	private boolean ran;
	/**
	 * Status code the script returns when scriptFailure is null; 0 unless a test changes it.
	 */
	private int scriptCode;
	private Exception scriptFailure;

	/** Objects 1.1, 3.1 (vault vplm) and 7.1 (archive vault); relationships 2.1 (1.1 to 3.1) and 6.1. */
	private static Context transaction(String... reportLines) {
		Context context = new Context().setEnv("INVOCATION", "action")
				.addObject("1.1", "P1", "Part", "vplm")
				.addObject("3.1", "P3", "Part", "vplm")
				.addObject("7.1", "P7", "Part", "vplm_archive")
				.addRelationship("2.1", "P2", "EBOM", "1.1", "3.1")
				.addRelationship("6.1", "P6", "EBOM", "3.1", "1.1");
		// Report lines keep the given order, and the Context joins them with newlines when the
		// program prints the transaction report.
		for (String line : reportLines) {
			context.addReportLine(line);
		}
		return context;
	}

	/** The script this test's calls run: it keeps its inputs, then fails or returns as the test sets. */
	EKLProgramJPOTest() {
		// The engine is shared across the process, and JUnit by default creates one instance per
		// test method, so each registration replaces the last and binds the script to the running
		// test's fields.
		KweInterfacesServices.getExecutionManager().register(SCRIPT, (ctx, messages, e, r, m) -> {
			ran = true;
			events = e;
			related = r;
			macros = m;
			if (scriptFailure != null) {
				// The engine's execute catches this and returns code -1 with the exception.
				throw scriptFailure;
			}
			return new Status(scriptCode, null);
		});
	}

	private int run(Context context, String scriptName, String objectId, String event) throws Exception {
		// Cleared before every call, so an assertFalse(ran) speaks only for this call.
		ran = false;
		return EKLProgramJPO_mxJPO.mxMain(context, new String[] { scriptName, objectId, event });
	}

	private int run(Context context, String objectId, String event) throws Exception {
		return run(context, SCRIPT, objectId, event);
	}

	private static Map<String, String> envOfTheirOwnNames(Context context, String... names) {
		// Maps each name to its own lower-cased form, for example NAME to name, so each macro
		// shows which variable it came from; toMap throws if a name is given twice.
		Map<String, String> values = Arrays.stream(names).collect(Collectors.toMap(n -> n, String::toLowerCase));
		values.forEach(context::setEnv);
		return values;
	}

	private Map<String, String> macroTexts() {
		Map<String, String> texts = new TreeMap<String, String>();
		// String.valueOf turns instances into text such as "businessobject 1.1 Part writable", so
		// whole macro maps compare as strings.
		macros.forEach((name, value) -> texts.put(name, String.valueOf(value)));
		return texts;
	}

	@Test
	void eventOnABusinessObject() throws Exception {
		Context context = transaction("businessobject|1.1|Part|ModifyAttribute", "relationship|2.1|EBOM|Connect",
				"path|9.1|Path|Create");
		Map<String, String> env = envOfTheirOwnNames(context, "PHYSICALID", "NAME", "ORGANIZATION", "OWNER",
				"POLICY", "PROJECT", "REVISION", "TYPE", "EVENT", "ATTRDEFAULT", "ATTRNAME", "ATTRTYPE",
				"ATTRTYPEKIND", "ATTRVALUE", "NEWATTRVALUE");

		assertEquals(0, run(context, "1.1", "ModifyAttribute"));
		// The path line in the report yields neither an event nor a related instance.
		assertEquals("[businessobject 1.1 Part writable]", events.toString());
		assertEquals("[relationship 2.1 EBOM writable]", related.toString());
		// Every variable passes through unchanged as a string macro.
		assertEquals(env, macros);
		assertEquals(List.of(), context.getMessages());
	}

	@Test
	void eventOnARelationship() throws Exception {
		Context context = transaction("relationship|2.1|EBOM|Connect", "businessobject|3.1|Part|Modify");
		// FROMOBJECTID, TOOBJECTID and NEWRELID come back as instance macros FROM, TO and NEWREL;
		// OLDRELID is absent after a Connect.
		context.setEnv("PHYSICALID", "P2", "RELTYPE", "EBOM", "FROMOBJECTID", "1.1", "TOOBJECTID", "3.1",
				"EVENT", "connect", "CONNECTION", "EBOM", "NEWRELID", "2.1", "OLDRELID", "2.1");
		Map<String, String> expected = new TreeMap<String, String>(Map.of("PHYSICALID", "P2", "RELTYPE", "EBOM",
				"FROM", "businessobject 1.1 Part writable", "TO", "businessobject 3.1 Part writable",
				"EVENT", "connect", "CONNECTION", "EBOM", "NEWREL", "relationship 2.1 EBOM writable"));

		assertEquals(0, run(context, "2.1", "Connect"));
		assertEquals("[relationship 2.1 EBOM writable]", events.toString());
		assertEquals("[businessobject 3.1 Part writable]", related.toString());
		assertEquals(expected, macroTexts());

		// On Disconnect, the same environment yields OLDREL in place of NEWREL.
		expected.put("OLDREL", expected.remove("NEWREL"));
		assertEquals(0, run(context, "2.1", "Disconnect"));
		assertEquals(expected, macroTexts());
	}

	@Test
	void readOnlyEvents() throws Exception {
		Context context = transaction("businessobject|1.1|Part|Copy", "businessobject|3.1|Part|Copy|MajorRevision",
				"relationship|2.1|EBOM|Copy|Modify");
		context.setEnv("NEWOBJECTID", "3.1", "NEWREVISION", "B");

		assertEquals(0, run(context, "1.1", "Copy"));
		// The Copy event object is read-only, while the new object named by NEWOBJECTID stays
		// writable.
		assertEquals("[businessobject 1.1 Part read-only]", events.toString());
		assertEquals("[relationship 2.1 EBOM writable]", related.toString());
		assertEquals("businessobject 3.1 Part writable", macros.get("NEWOBJECT").toString());

		assertEquals(0, run(context, "1.1", "MajorRevision"));
		assertEquals("[businessobject 1.1 Part read-only]", events.toString());
		assertEquals("businessobject 3.1 Part writable", macros.get("NEWOBJECT").toString());
		assertEquals("B", macros.get("NEWREVISION"));
	}

	@Test
	void batchEvents() throws Exception {
		Context context = transaction("businessobject|3.1|Part|BatchClone", "relationship|6.1|EBOM|BatchRevise");
		context.setEnv("TYPE", "Part", "RELTYPE", "EBOM", "BATCHCLONEMAP", "BP1,BP3;RP2,RP6",
				"BATCHREVISEMAP", "RP6,RP2");

		// The object id is the literal "${OBJECTID}", so the event instance is built from TYPE and
		// has no object behind it.
		assertEquals(0, run(context, "${OBJECTID}", "BatchClone"));
		assertEquals("[instance of Part]", events.toString());
		assertEquals(List.of(), related);
		assertEquals("Part", macros.get("TYPE"));
		// Each comma pair swaps its order: "BP1,BP3" becomes (3.1, 1.1) and "RP2,RP6" becomes
		// (6.1, 2.1).
		assertEquals("[(businessobject 3.1 Part writable, businessobject 1.1 Part writable), "
				+ "(relationship 6.1 EBOM writable, relationship 2.1 EBOM writable)]",
				macros.get("BATCHCLONEMAP").toString());

		assertEquals(0, run(context, "${RELID}", "BatchRevise"));
		assertEquals("[instance of EBOM]", events.toString());
		// For BatchRevise, TYPE comes from RELTYPE, EBOM, even though the TYPE variable is Part.
		assertEquals("EBOM", macros.get("TYPE"));
		assertEquals("[(relationship 2.1 EBOM writable, relationship 6.1 EBOM writable)]",
				macros.get("BATCHREVISEMAP").toString());
	}

	@Test
	void skipsWithoutRunningTheScript() throws Exception {
		// Each skip still returns 0.
		assertEquals(0, run(transaction("businessobject|7.1|Part|ModifyAttribute"), "7.1", "ModifyAttribute"));
		assertFalse(ran, "event object in the archive vault");

		Context copy = transaction("businessobject|1.1|Part|Copy").setEnv("NEWOBJECTID", "7.1");
		assertEquals(0, run(copy, "1.1", "Copy"));
		assertFalse(ran, "copy into the archive vault");

		// The map names P7, the object in the archive vault.
		Context clone = transaction("businessobject|7.1|Part|BatchClone").setEnv("BATCHCLONEMAP", "BP3,BP7;BP1,BP3");
		assertEquals(0, run(clone, "${OBJECTID}", "BatchClone"));
		assertFalse(ran, "batch clone into the archive vault");

		// 8.1 exists only in the report, where it is deleted; unlike 9.1 below, it is skipped
		// rather than reported.
		Context deleted = transaction("businessobject|8.1|Part|ModifyAttribute|Delete");
		assertEquals(0, run(deleted, "8.1", "ModifyAttribute"));
		assertFalse(ran, "object deleted in the transaction");
		assertEquals(0, run(deleted, "8.1", "Delete"));
		assertTrue(ran, "Delete runs on a deleted object");
		assertEquals(List.of(), deleted.getMessages());
	}

	@Test
	void failuresBeforeTheScriptAreReported() throws Exception {
		Context context = transaction("businessobject|1.1|Part|ModifyAttribute");

		assertEquals(-2, run(context, "[Rules/Missing]", "1.1", "ModifyAttribute"));
		// ran reflects only this second call.
		assertEquals(-3, run(context, "9.1", "ModifyAttribute"));
		assertFalse(ran);
		// The SCRIPT entry keeps only the part between the slash and the closing bracket:
		// "[Rules/Missing]" gives Missing.
		assertEquals(List.of(
				"IKweScript not found {EVENT=ModifyAttribute, INVOCATION=action, OBJECTID=1.1, SCRIPT=Missing}",
				"invalid event object : 9.1 {EVENT=ModifyAttribute, INVOCATION=action, OBJECTID=9.1, SCRIPT=Check}"),
				context.getMessages());
	}

	@Test
	void failuresOfTheScriptAreReported() throws Exception {
		Context context = transaction("businessobject|1.1|Part|Promote");
		String data = " {EVENT=Promote, INVOCATION=action, OBJECTID=1.1, SCRIPT=Check}";

		scriptFailure = new IllegalStateException("boom");
		// Only a thrown exception yields -1; codes -3 and -2 returned by the script come back from
		// mxMain unchanged.
		assertEquals(-1, run(context, "1.1", "Promote"));
		scriptFailure = null;
		scriptCode = -3;
		assertEquals(-3, run(context, "1.1", "Promote"));
		scriptCode = -2;
		assertEquals(-2, run(context, "1.1", "Promote"));
		// Each code has its own message: -1 reports the Status text, -3 reports invalid arguments,
		// and -2 names the script.
		assertEquals(List.of("code -1: java.lang.IllegalStateException: boom" + data, "invalid arguments" + data,
				"non runnable script : " + SCRIPT + data), context.getMessages());
	}

	@Test
	void logsThePerfMetrics() throws Exception {
		Context context = transaction("businessobject|1.1|Part|ModifyAttribute");
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream standardErr = System.err;
		// Autoflush makes every println land in the buffer before it is read.
		System.setErr(new PrintStream(err, true));
		try {
			run(context, "1.1", "ModifyAttribute");
		} finally {
			// Restoring in finally keeps later tests printing to the real standard error even if
			// run throws.
			System.setErr(standardErr);
		}
		// Message lines also go to standard error, so only lines carrying the logger marker count.
		List<String> lines = err.toString().lines().filter(l -> l.contains("i3DXPerfoLogger")).toList();
		assertEquals(1, lines.size());
		String line = lines.get(0);
		JsonObject record = Json.createReader(new StringReader(line.substring(line.indexOf('{')))).readObject();

		// The elapsed and start values are only checked for presence, since they vary between
		// runs.
		assertEquals(Set.of("operation_name", "context_id", "kernel_event", "script", "elapsed", "object_id",
				"start"), record.keySet());
		assertEquals("EKLProgramJPO", record.getString("operation_name"));
		// Each Context gets its own random UUID session, so this ties the record to this call's
		// Context.
		assertEquals(context.getSession().getSessionId(), record.getString("context_id"));
		assertEquals("ModifyAttribute", record.getString("kernel_event"));
		assertEquals(SCRIPT, record.getString("script"));
		assertEquals("1.1", record.getString("object_id"));
	}
}
