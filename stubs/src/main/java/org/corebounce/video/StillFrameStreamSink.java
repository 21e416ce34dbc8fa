// Stand-in for the host application, not product code.
package org.corebounce.video;

public class StillFrameStreamSink {
}
