package com.norletor.videoinput.service;

import java.util.Vector;

public class RotationList {

	private Vector<Integer> mContainer;
	private int mIndex;
	public RotationList()
	{
		mContainer = new Vector<Integer>(0);
		mIndex = 0;
	}
	
	/**
	 * Adds the element unless it is already present
	 * @param element
	 */
	public void add(int element)
	{
		Integer itemToAdd = element;
		if(!mContainer.contains(itemToAdd))
		{
			mContainer.add(itemToAdd);
		}
	}
	
	/**
	 * Returns the next element, wrapping around to the first after the last
	 */
	public int getNext()
	{
		// Wraps at read time, so an index left past the end after a removal restarts at the first
		// element. For [3,5,7], successive calls return 3,5,7,3. An empty list throws.
		if(mIndex >= size())
			mIndex = 0;
		return mContainer.get(mIndex++).intValue();
	}
	
	public int size()
	{
		return mContainer.size();
	}
	
	public void remove(int element)
	{
		Integer itemToRemove = element;
		// Boxing selects Vector.remove(Object), so this removes by value rather than by position.
		mContainer.remove(itemToRemove);
	}
	
	public void clear()
	{
		mContainer.clear();
	}
	
	public boolean contains(int element)
	{
		Integer itemToCheck = element;
		return mContainer.contains(itemToCheck);
	}
	
	public boolean isEmpty()
	{
		return mContainer.isEmpty();
	}
}
