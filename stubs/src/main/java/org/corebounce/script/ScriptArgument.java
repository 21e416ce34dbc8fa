// Stand-in for the host application, not product code.
package org.corebounce.script;

public @interface ScriptArgument {
}
