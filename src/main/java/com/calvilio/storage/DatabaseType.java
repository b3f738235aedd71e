/*
 * Maps the configured storage type name to a backend, ignoring case and surrounding spaces; null
 * or any unrecognised name falls back to SQLITE.
 */
package com.calvilio.storage;

public enum DatabaseType {
    SQLITE, MYSQL, MARIADB, H2;

    public static DatabaseType fromString(String type) {
        if (type == null) return SQLITE;
        switch (type.toUpperCase().trim()) {
            case "MYSQL":
                return MYSQL;
            case "MARIADB":
                return MARIADB;
            case "H2":
                return H2;
            case "SQLITE":
            default:
                return SQLITE;
        }
    }
}
