package com.WELDALIA.Campfire;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * This class overrides BaseAdapter as the base of the population view. <br>
 * It houses methods for getting the number and nature of entries in the population view,
 * and setting the views themselves.
 */
public class PopulationViewAdapter extends BaseAdapter{

	// Users shown in the population list.
	private List<User> names;
	private Context context;
	
	/**
	 * This method is the constructor for the class and creates 
	 * the initial empty listView with its context.
	 * 
	 * @param con The Context from the class using the PopulationViewAdapter.
	 * No return value.
	 */
	public PopulationViewAdapter(Context con){
		super();
		context = con;
		// Starts empty, so getCount is 0 until names are set or joined.
		names = new ArrayList<User>();
	}
	
	/**
	 * This method determines the length of the population list.
	 * 
	 * @return Int the size.
	 */
	public int getCount() {
		return names.size();
	}

	/**
	 * This method returns an item at the specified position.
	 * 
	 * @param pos
	 *            The position to look for the object.
	 * @return Object Returns the object at the specified position.
	 */
	public Object getItem(int pos) {
		return names.get(pos);
	}

	/**
	 * This method just returns the given position as the id.
	 * 
	 * @param pos
	 *            The position being looked up.
	 * @return Long These are the same as the positions.
	 */
	public long getItemId(int pos) {
		// Ids equal positions, so an id points to a different user after the list is re-sorted or
		// shrinks.
		return pos;
	}

	/**
	 * This method sets the list of users.
	 * 
	 * @param users
	 *            The list that is being set.
	 */
	public void setNames(List<User> users){
		// Keeps the caller's list itself, not a copy, so later joins and leaves change that list
		// too.
		names = users;
	}
	
	/**
	 * This method adds a new entry to the population view list
	 * when a user joins the room.
	 */
	public void updateJoin(User user){
		
		// Uses contains, so a user equal to one already listed is not added twice.
		if(!(names.contains(user)))
		{
			names.add(user);
		}
		
		
		//Sort before displaying.
		Collections.sort(names, new Comparator<Object>(){
			public int compare(Object o1, Object o2) {
				User p1 = (User) o1;
				User p2 = (User) o2;
				return p1.getName().compareToIgnoreCase(p2.getName());
			}
		
		});
	}
	
	/**
	 * Removal keeps the existing order, so no re-sort is needed.
	 */
	public void updateLeave(User user){
		if(names.contains(user))
		{
			names.remove(user);
		}
	}
	
	/**
	 * This method sets the initial values and views for each item in the list view.
	 * 
	 * @param postion
	 *            Int of the current location of the inputed data in the list.
	 * @param convertView
	 *            View the recycled row view, or null. <br>
	 * @param parent
	 *            ViewGroup the parent list. <br>
	 * @return View The view that will be set in the population list.
	 */
	public View getView(final int postion, View convertView, ViewGroup parent) {
		
		final User entry = names.get(postion);

		// Reuse the row view when one is passed in.
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.population_list_item, null);
		}
		
		final TextView nameInList = (TextView) convertView.findViewById(R.id.occupantName);
		nameInList.setText(entry.getName());
		// The listener is set again on each bind so a recycled row shows its current user's
		// details.
		nameInList.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				chat.showUserInfo(entry.getName(),entry.getEmail(),entry.getUrl());
			}
		});
		
		return convertView;
	}
}
