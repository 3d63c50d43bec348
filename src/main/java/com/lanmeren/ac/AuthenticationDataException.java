/*
 * Checked exception that turns JDBC errors and warnings into one message string. It walks the
 * whole chained SQLException or SQLWarning list. Warning constructors set warning to true and may
 * carry an integer result; the others leave result at 0. Only the RuntimeException constructor
 * keeps a cause. All constructors turn off stack-trace capture.
 */
package com.lanmeren.ac;

import java.sql.SQLException;
import java.sql.SQLWarning;

public class AuthenticationDataException extends Exception {

    private static final long serialVersionUID = 6194397308737944647L;
    private final boolean warning;
    private final int result;
    
    public AuthenticationDataException(SQLException throwable) {
        this(throwable, "");
    }

    public AuthenticationDataException(SQLException throwable, String message) {
        // The SQLException is not kept as the cause. Its details survive only in the message text,
        // which becomes "message - " followed by the flattened chain.
        super(message + " - " + getSQLExceptionMessage(throwable), null, true, false);
        
        warning = false;
        result = 0;
    }
    
    public AuthenticationDataException(SQLWarning warning) {
        this(warning, 0);
    }
    
    public AuthenticationDataException(SQLWarning warning, int result) {
        super(getSQLWarningMessage(warning), null, true, false);
        
        this.warning = true;
        this.result = result;
    }
    
    public AuthenticationDataException(SQLWarning warning, String message) {
        this(warning, message, 0);
    }
    
    public AuthenticationDataException(SQLWarning warning, String message, int result) {
        super(message + " - " + getSQLWarningMessage(warning), null, true, false);
        
        this.warning = true;
        this.result = result;
    }
    
    public AuthenticationDataException(RuntimeException exception, String message) {
        // Only this constructor keeps the original exception as the cause. Because
        // writableStackTrace is false, no stack of its own is recorded.
        super(message, exception, true, false);
        
        warning = false;
        result = 0;
    }
    
    private static String getSQLExceptionMessage(SQLException original) {
        StringBuilder builder = new StringBuilder();
        
        // Each link in the getNextException chain adds three lines: the state, the ", Serverity =
        // " code and the message. For example, one exception with state 23000, code 1 and message
        // dup gives "SQLException: State=23000\n, Serverity = 1\ndup".
        for (SQLException excp = original; null != excp; excp = excp.getNextException()) {
            builder.append("SQLException: State=").append(excp.getSQLState()).append('\n')
            .append(", Serverity = ").append(excp.getErrorCode()).append('\n')
            .append(excp.getMessage()).append('\n');
        }
        
        // Removes the trailing newline. The builder is only empty when the original is null, and
        // then the result is the empty string.
        if (builder.length() > 0) {
            builder.setLength(builder.length() - 1);
        }
        
        return builder.toString();
    }
    
    private static String getSQLWarningMessage(SQLWarning original) {
        StringBuilder builder = new StringBuilder();
        
        // Walks the warning chain the same way as getSQLExceptionMessage, following
        // getNextWarning.
        for (SQLWarning warning = original; null != warning; warning = warning.getNextWarning()) {
            builder.append("SQLWarning: State=").append(warning.getSQLState()).append('\n')
            .append(", Serverity = ").append(warning.getErrorCode()).append('\n')
            .append(warning.getMessage()).append('\n');
        }
        
        if (builder.length() > 0) {
            builder.setLength(builder.length() - 1);
        }
        
        return builder.toString();
    }
    
    public boolean isWarning() {
        return warning;
    }
    
    public int getResult() {
        return result;
    }
}
