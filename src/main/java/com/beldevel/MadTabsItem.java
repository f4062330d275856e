package com.beldevel;

/**
 * One tab of a MadTabsView: its id, its icons and its title.
 */
public class MadTabsItem
{
	public int id;
	public int icon;
	public int icon_selected;
	public String title;

	public MadTabsItem(int id, int icon, int icon_selected, String title)
	{
		this.id = id;
		this.icon = icon;
		this.icon_selected = icon_selected;
		this.title = title;
	}
}
