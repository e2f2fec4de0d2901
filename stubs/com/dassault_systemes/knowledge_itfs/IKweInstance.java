// Stand-in of the host's knowledge interfaces: a value handed to a knowledge script.
package com.dassault_systemes.knowledge_itfs;

public interface IKweInstance {
	IKweType getType();
}
