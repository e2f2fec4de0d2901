// Stand-in of the host's knowledge interfaces: a type of the dictionary; its toString is the type's name.
package com.dassault_systemes.knowledge_itfs;

public interface IKweType {
}
