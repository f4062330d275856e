package com.beldevel;

/**
 * The owner of a MadTabsView: it is told which tab was touched.
 */
public interface MadTabs
{
	boolean isTab();

	void notifySelect(int id);
}
