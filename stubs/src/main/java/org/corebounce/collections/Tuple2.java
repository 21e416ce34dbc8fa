// Stand-in for the host application, not product code.
package org.corebounce.collections;

public class Tuple2<T0,T1> {
}
