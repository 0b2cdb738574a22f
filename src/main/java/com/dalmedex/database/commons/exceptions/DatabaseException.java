/*
 * Defines an unchecked exception for database failures that can carry the Database it concerns;
 * when one is attached, its toString text is prefixed to the message that getMessage returns.
 */
package com.dalmedex.database.commons.exceptions;

import com.dalmedex.database.commons.Database;

public class DatabaseException extends RuntimeException {

    private static final long serialVersionUID = 2021003731998261475L;
    /**
     * Stays null for the three constructors without a Database argument, so getMessage then adds
     * nothing.
     */
    private Database database = null;

    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException(Throwable throwable) {
        super(throwable);
    }

    public DatabaseException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public DatabaseException(String message, Database database) {
        super(message);
        this.database = database;
    }

    public DatabaseException(Throwable throwable, Database database) {
        super(throwable);
        this.database = database;
    }

    public DatabaseException(String message, Throwable throwable, Database database) {
        super(message, throwable);
        this.database = database;
    }

    @Override
    public String getMessage() {
        // The two parts are joined with no separator: a database printing as "db1" and the message
        // "fail" give "db1fail".
        return (database != null ? database.toString() : "") + super.getMessage();
    }
}
