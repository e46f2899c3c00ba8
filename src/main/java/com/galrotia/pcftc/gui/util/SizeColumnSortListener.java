package com.galrotia.pcftc.gui.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 *
 * Class responsible for allowing sorting of a column containing item sizes.
 * This sort is designed to work with the NUMERIC_SIZE piece of data.  This
 * data is of type Long
 */
public class SizeColumnSortListener implements Listener
{
	public static final String SIZE_LABEL = "NUMERIC_SIZE";
	public static final String INDEX_LABEL = "INDEX";

	protected Table m_table = null;

	public SizeColumnSortListener(Table table)
	{
		m_table = table;
	}

	/**
	 * Insertion sort, ascending by the Long stored under SIZE_LABEL, which every row must carry.
	 * Rows 0..i-1 are already sorted when row i is examined.
	 */
	public void handleEvent(Event e)
	{
		// sort the table rows by their size data
		TableItem items[] = m_table.getItems();
		TableColumn column = (TableColumn)e.widget;

		// iterate through all of the elements of TableItems
		for (int i=1; i<items.length; i++)
		{
			// save the size of this item
			Long size1 = (Long)items[i].getData(SIZE_LABEL);

			// iterate through all of the elements up to i (which is sorted)
			for (int j=0; j<i; j++)
			{
				Long size2 = (Long)items[j].getData(SIZE_LABEL);

				// Strict less-than places row i before the first larger size, so rows with equal
				// sizes keep their order.
				if (size1 < size2)
				{
					// we need to create a new item and insert it at j position.
					int count = m_table.getColumnCount();

					// save the copy of the text from the cells
					String values[] = new String[count];
					for (int k=0; k<count; k++)
					{
						values[k] = items[i].getText(k);
					}

					// get rid of current item, keeping the time the tabs sort their date column by
					Object date = items[i].getData("NUMERIC_DATE");
					items[i].dispose();

					// add a new item
					TableItem item = new TableItem(m_table, SWT.NULL, j);

					// copy the text and size it previously had.
					item.setText(values);
					item.setData(SIZE_LABEL, size1);
					item.setData("NUMERIC_DATE", date);

					// reset items
					items = m_table.getItems();

					// done with inner loop
					break;
				}
			}
		}

		m_table.setSortColumn(column);
	}
}
