/*
 * Go-to contributor whose symbol provider is created with type 1.
 */
package com.privavik.codetogether.idetoide.symbol;

public class GotoSessionClassContributor extends AbstractGotoContributor {
    
    public GotoSessionClassContributor() {
        super(1);
    }
    
}
