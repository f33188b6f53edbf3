/*
 * Lets a column hold which Operation subclass to run, written as a class name and read back as a
 * Class.
 */
package com.adobe.ayv.persistence.datatypes;

import com.adobe.ayv.operation.Operation;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.StringType;

import java.sql.SQLException;

/**
 * ORMLite persister that stores an operation type (a Class of Operation) as its class name in a
 * VARCHAR column. Registered by ApplicationOpenHelper; it applies to fields of type Class.
 */
public class OperationType extends StringType {
    private static final OperationType SINGLETON = new OperationType();

    public static OperationType getSingleton() {
        return SINGLETON;
    }

    /**
     * Private so only the shared instance exists; the array names the Java type this persister
     * handles.
     */
    private OperationType() {
        super(SqlType.STRING, new Class<?>[] { Class.class });
    }

    @Override
    public Object javaToSqlArg(final FieldType fieldType, final Object javaObject) {
        return ((Class<?>) javaObject).getName();
    }

    @Override
    public Object sqlArgToJava(final FieldType fieldType, final Object sqlArg, final int columnPos) throws SQLException {
        try {
            // asSubclass makes a stored name of a class that is not an Operation fail on read, and
            // both lookup failures are turned into the SQLException ORMLite expects.
            return Class.forName((String) sqlArg).asSubclass(Operation.class);
        } catch (final ClassNotFoundException | ClassCastException e) {
            throw new SQLException("Not an operation type: " + sqlArg, e);
        }
    }
}
