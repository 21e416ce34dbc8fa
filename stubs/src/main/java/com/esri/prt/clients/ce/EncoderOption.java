// Stand-in for the host application, not product code.
package com.esri.prt.clients.ce;

public class EncoderOption {
}
