/*
 * Stand-in for ZBar's Java API (net.sourceforge.zbar.SymbolSet), which no registry serves:
 * the symbols that one scan found.
 */
package net.sourceforge.zbar;

import java.util.ArrayList;

public class SymbolSet extends ArrayList<Symbol> {
}
