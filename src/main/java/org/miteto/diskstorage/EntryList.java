/*
 * Plain ordered list of entries, the return type of store reads.
 */
package org.miteto.diskstorage;

import java.util.ArrayList;

public class EntryList extends ArrayList<Entry> {
}
