package com.privavik.codetogether.apis.structs;

/**
 * Enum for values of cursorMode field in the ConnectionSetupResult
 */
public enum JoinCursorMode {
    /** 
     * Ask which cursor mode to use
     */
    JOIN_CURSOR_ASK(0),
    
    /** 
     * Shared cursor
     */
    JOIN_CURSOR_SHARED(1),
    
    /** 
     * Personal cursor
     */
    JOIN_CURSOR_PERSONAL(2);

    /**
     * Numeric form sent in ConnectionSetupResult and SessionDetails.
     */
    private int serializedValue;
    private JoinCursorMode(int serializedValue) {
        this.serializedValue = serializedValue;
    }
    public int toNumeric(){
        return serializedValue;
    }
    
    /**
     * @param cursorMode
     * @return maps numeric value of the cursor mode to the JoinCursorMode enum
     */
    public static JoinCursorMode fromNumeric(int cursorMode) {
        for (JoinCursorMode value: JoinCursorMode.values()){
            if (value.serializedValue == cursorMode) {
                return value;
            }
        }
        return JOIN_CURSOR_ASK;
    }
}
