// Stand-in of the host: a message to the user, kept on the Context and printed to standard error.
package com.dassault_systemes.i3dx.kwe;

import java.util.Map;
import java.util.TreeMap;

import matrix.db.Context;

public final class MessagingUtil {
	public static void reportUXMessage(Context context, String message, Map<String, String> data) {
		String text = message + " " + new TreeMap<String, String>(data);
		context.getMessages().add(text);
		System.err.println(text);
	}
}
