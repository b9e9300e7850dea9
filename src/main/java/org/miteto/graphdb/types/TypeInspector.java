/*
 * Resolves a relation type from its id; StandardMiteToTx does this by asking its graph.
 */
package org.miteto.graphdb.types;

import org.miteto.core.RelationType;

public interface TypeInspector {

    RelationType getExistingRelationType(long id);
}
