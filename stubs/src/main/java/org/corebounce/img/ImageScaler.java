// Stand-in for the host application, not product code.
package org.corebounce.img;

public class ImageScaler {
}
