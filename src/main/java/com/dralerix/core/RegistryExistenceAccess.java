/*
 * Reads and writes a per-object byte for registry existence.
 */
package com.dralerix.core;

public interface RegistryExistenceAccess {
    byte dralerix$registryExistence();
    void dralerix$registryExistence(byte value);
}
