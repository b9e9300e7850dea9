/*
 * Entry point of the graph; it hands out a management system for schema work.
 */
package org.miteto.core;

import org.miteto.graphdb.database.management.ManagementSystem;

public interface MiteTo {

    ManagementSystem openManagement();
}
