/*
 * Go-to contributor whose symbol provider is created with type 0.
 */
package com.privavik.codetogether.idetoide.symbol;

public class GotoSessionSymbolContributor extends AbstractGotoContributor {
    
    public GotoSessionSymbolContributor() {
        super(0);
    }
    
}
