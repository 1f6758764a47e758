/*
 * A checked exception that carries only a message.
 */
package com.apptimize;

public class ConditionException extends Exception {

    /**
     * A fixed serialVersionUID keeps serialized instances compatible while the class layout stays
     * the same.
     */
    private static final long serialVersionUID = -2067110583615592536L;

    public ConditionException(String message) {
        super(message);
    }

}
