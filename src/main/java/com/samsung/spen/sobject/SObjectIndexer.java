/*
 * Declares lookups between SObject instances and their integer index, z-order and depth, plus
 * selection toggling and stepwise depth moves.
 */
package com.samsung.spen.sobject;

import com.samsung.samm.common.SObject;

public interface SObjectIndexer {
	public int getZOrder(SObject o);
	public void setSelected(SObject o, boolean selected);
	public int indexOf(SObject o);
	public int getDepth(SObject o);
	public SObject getObjectAt(int index);
	public int moveToDepth(SObject eo, int step);
}
