// Stand-in for the host application, not product code.
package org.python.pydev.jython;

public class JProcess {
}
