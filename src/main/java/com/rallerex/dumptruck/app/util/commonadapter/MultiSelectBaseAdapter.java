/*
 * Keeps a list selection as an ordered list of item positions on top of BaseAdapter, with
 * subclasses supplying the items and views. selectItem adds or removes one position and calls
 * notifyDataSetChanged only when the list actually changes. getSelectedItems maps the stored
 * positions back to items through getItem.
 */
package com.rallerex.dumptruck.app.util.commonadapter;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class MultiSelectBaseAdapter<T> extends BaseAdapter {

    /**
     * Positions in the order they were selected. selectItem keeps them free of duplicates, but
     * replaceSelectedIndexes copies its input unchecked.
     */
    protected ArrayList<Integer> selectedIndexes;

	public MultiSelectBaseAdapter()
	{
		selectedIndexes = new ArrayList<Integer>();
	}	
	
	public int getSelectedItemsCount() {
		return this.selectedIndexes.size();
	}
	
	
	
	public List<T> getSelectedItems() {
		List<T> returnList = new ArrayList<T>();
		for (Integer itemIndex : selectedIndexes) {
			returnList.add(this.getItem(itemIndex));
		}
		
		return returnList;
	}


    /**
     * Returns null unless a subclass overrides it, and getSelectedItems depends on it.
     */
    @Override
    public T getItem(int position)
    {
        return null;
    }

    public ArrayList<Integer> getSelectedIndexes()
	{
		return new ArrayList<Integer>(selectedIndexes);
	}
	
	public void replaceSelectedIndexes(ArrayList<Integer> replacementIndexes)
	{
		selectedIndexes.clear();
		selectedIndexes.addAll(replacementIndexes);
	}
	
	public void selectItems(List<Integer> items) 
	{
		for (Integer index : items) {
			selectItem(index, true);
		}		
	}
	
	
	public boolean selectItem(int itemIndex, boolean selected)
	{
		if(selected) {
			if (!selectedIndexes.contains(itemIndex)) {
				selectedIndexes.add(itemIndex);
				notifyDataSetChanged();
			}
		} else {
			// The Integer cast picks remove(Object), so this removes the value rather than the
			// element at that position.
			if (selectedIndexes.remove((Integer)itemIndex)) {
				notifyDataSetChanged();
			}
		}
		
		return true;
	}
	
	public boolean isItemSelected(int itemIndex) {
		return selectedIndexes.contains(itemIndex);
	}

	public void clearSelection(boolean notifyDataSetChanged) {
		selectedIndexes.clear();
		if (notifyDataSetChanged) {
			notifyDataSetChanged();
		}
	}

}
