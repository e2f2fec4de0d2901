// Example host: does the host kernel's part for one transaction, in which an attribute of a
// business object is modified, and calls the trigger program as the kernel does.
// Arguments: script name, object id, event; without them, the example's script, object and event.
import java.util.TreeMap;

import com.dassault_systemes.knowledge_itfs.IKweExecutionManager;
import com.dassault_systemes.knowledge_itfs.KweInterfacesServices;

import matrix.db.Context;

public final class TriggerHost {
	private static final String SCRIPT = "[Rules/CheckWeight]";
	private static final String OBJECT = "10.1.1.1";

	public static void main(String[] args) throws Exception {
		Context context = new Context()
				.addObject(OBJECT, "PHYS10", "Part", "vplm")
				.addObject("11.1.1.1", "PHYS11", "Part", "vplm")
				.addRelationship("20.1.1.1", "PHYS20", "EBOM", OBJECT, "11.1.1.1")
				.addReportLine("businessobject|" + OBJECT + "|Part|ModifyAttribute")
				.addReportLine("relationship|20.1.1.1|EBOM|Connect")
				.addReportLine("path|30.1.1.1|Path|Create")
				.setEnv("INVOCATION", "action", "EVENT", "Modify Attribute", "PHYSICALID", "PHYS10",
						"NAME", "Bolt", "ORGANIZATION", "Company", "OWNER", "designer", "POLICY", "Part",
						"PROJECT", "Default", "REVISION", "A", "TYPE", "Part", "ATTRNAME", "Weight",
						"ATTRTYPE", "real", "ATTRTYPEKIND", "basic", "ATTRDEFAULT", "0", "ATTRVALUE", "1.5",
						"NEWATTRVALUE", "2.5");

		KweInterfacesServices.getExecutionManager().register(SCRIPT,
				(ctx, messages, eventInstances, relatedInstances, macros) -> {
					System.out.println("script: event instances " + eventInstances);
					System.out.println("script: related instances " + relatedInstances);
					System.out.println("script: macros " + new TreeMap<String, Object>(macros));
					messages.noticeMessage("weight checked");
					return new IKweExecutionManager.Status(0, null);
				});

		String[] call = args.length == 3 ? args : new String[] { SCRIPT, OBJECT, "ModifyAttribute" };
		System.out.println("code " + EKLProgramJPO_mxJPO.mxMain(context, call));
	}
}
