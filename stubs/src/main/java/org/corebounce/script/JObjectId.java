// Stand-in for the host application, not product code.
package org.corebounce.script;

import java.util.UUID;

public record JObjectId(UUID uuid, int subId) {
}
