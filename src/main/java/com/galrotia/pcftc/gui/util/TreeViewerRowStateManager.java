package com.galrotia.pcftc.gui.util;

import java.util.ArrayList;

import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * 
 * Class responsible for tracking which tree items are visible and which are
 * hidden, updating the state as nodes are expanded and collapsed.
 *
 */

public class TreeViewerRowStateManager
{
	/**
	 * After initialize, each item sits in exactly one of these two lists. Items created later are
	 * not tracked.
	 */
	private ArrayList<TreeItem> m_hiddenItems = new ArrayList<TreeItem>();
	private ArrayList<TreeItem> m_visibleItems = new ArrayList<TreeItem>();
	private Tree m_tree = null;
	public TreeItem dataDirItem = null;
	
	public TreeViewerRowStateManager(Tree tree)
	{
		m_tree = tree;
	}
	
	/**
	 * Call once after the tree is filled. A second call appends every item again. pack comes first
	 * so item bounds reflect the current layout.
	 */
	public void initialize()
	{
		// pack to allow figuring out what is visible
		m_tree.pack();
		
		// visit all of the items and see if they are visible
		initChildItems(m_tree.getItems());
	}
	
	public boolean isHidden(TreeItem item)
	{
		boolean hidden = false;
		
		// Untracked items report false. The lookup is a linear scan.
		hidden = m_hiddenItems.contains(item);
				
		return hidden;
	}
	
	/**
	 * Children of the expanded item become visible. Deeper descendants follow only through items
	 * that are themselves expanded, via makeVisible.
	 */
	public void handleTreeExpand(TreeEvent e)
	{
		// get the tree item
		TreeItem item = (TreeItem)e.item;
		
		// for each child of item, if it is a hidden row, move it to the visible list
		TreeItem children[] = item.getItems();
		for (int i=0; i<children.length; i++)
		{
			int index = m_hiddenItems.indexOf(children[i]);
			if (index != -1)
			{
				// we found it in the hiddenList.
				TreeItem temp = m_hiddenItems.remove(index);
				m_visibleItems.add(temp);

				// recursively process
				TreeItem grandChildren[] = temp.getItems();
				makeVisible(temp, grandChildren);
			}
		}
		
	}
	
	/**
	 * Collapse hides every visible descendant, whatever its own expanded state.
	 */
	public void handleTreeCollapse(TreeEvent e)
	{
		// get the tree item
		TreeItem item = (TreeItem)e.item;
		
		// for each child of item, if it is a visible row, move it to the hidden list
		TreeItem children[] = item.getItems();
		for (int i=0; i<children.length; i++)
		{
			int index = m_visibleItems.indexOf(children[i]);
			if (index != -1)
			{
				// we found it in the visibleList.
				TreeItem temp = m_visibleItems.remove(index);
				m_hiddenItems.add(temp);

				// recursively process
				TreeItem grandChildren[] = temp.getItems();
				makeHidden(grandChildren);
			}
		}
		
	}
		
	private void initChildItems(TreeItem children[])
	{
		// for each of the children
		for (int i=0; i<children.length; i++)
		{
			// visible children get put on the visible list, hidden on the hidden list.
			if (isVisible(children[i]))
			{
				m_visibleItems.add(children[i]);
			}
			else
			{
				m_hiddenItems.add(children[i]);
			}
			
			// recurse to process the children of children[i]
			initChildItems(children[i].getItems());
		}		
	}
	
	/**
	 * Visible means the item's top-left corner lies in the client area and its immediate parent,
	 * if any, is expanded. Ancestors higher up are not checked.
	 */
	private boolean isVisible(TreeItem item)
	{
		boolean visible = false;

		// see if it is in the visible region of the tree
		visible = m_tree.getClientArea().contains(item.getBounds().x, item.getBounds().y);
		
		// if it is visible so far, see if its parent is expanded
		if (visible && (item.getParentItem() != null))
		{
			visible = item.getParentItem().getExpanded();	
		}
				
		return visible;
	}
	
	private void makeVisible(TreeItem item, TreeItem children[])
	{
		// for each item expanded, see if the child is currently hidden
		// if it is, move the child to the other list
		if(item.getExpanded())
		{
			for (int i=0; i<children.length; i++)
			{
				int index = m_hiddenItems.indexOf(children[i]);
				if (index != -1)
				{
					// we found it in the hiddenList.
					TreeItem temp = m_hiddenItems.remove(index);
					m_visibleItems.add(temp);
					
					// recursively process
					makeVisible(temp, temp.getItems());
				}
			}				
		}
	}
	
	private void makeHidden(TreeItem children[])
	{
		// for each of the given children
		for (int i=0; i<children.length; i++)
		{
			int index = m_visibleItems.indexOf(children[i]);
			if (index != -1)
			{
				// we found it in the visibleList.
				TreeItem temp = m_visibleItems.remove(index);
				m_hiddenItems.add(temp);
				
				// recursively process
				makeHidden(temp.getItems());
			}
		}				
	}
}
