/*
 * Shows a caller-supplied list of recent-call records in the same contact_action_list_item row
 * layout that ContactDetailsListAdapter uses. Each record carries a call type, a destination, a
 * label and a record id. getView picks the row icon from the record's type, and the record id is
 * carried along but not shown.
 */
package com.quanotro.siptarphone;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class ResentCallsListAdapter extends BaseAdapter
{
	public enum ResentCallType
	{
		INCOMING_ACCEPTED,
		INCOMING_CANCELED,
		INCOMING_MISSED,
		OUTGOING_ANSWERED,
		OUTGOING_CANCELED,
		OUTGOING_NO_ANSWER;
	};
	
	/**
	 * Inner class, so records are built through an adapter instance. getAction and setAction read
	 * and write the type field.
	 */
	public class ResentCallsView
	{
		private ResentCallType type;
		private String destination;
		private String actionName;
		/**
		 * Record id kept for callers; getItemId does not use it.
		 */
		private long recId;
		
		public ResentCallsView(ResentCallType action, String destination, String actionName, long id)
		{
			super();
			this.type = action;
			this.destination = destination;
			this.actionName = actionName;
			this.recId = id;
		}
		
		public ResentCallType getAction()
		{
			return type;
		}
		
		public void setAction(ResentCallType action)
		{
			this.type = action;
		}
		
		public String getDestination()
		{
			return destination;
		}
		
		public void setDestination(String destination)
		{
			this.destination = destination;
		}
		
		public String getActionName()
		{
			return actionName;
		}
		
		public void setActionName(String actionName)
		{
			this.actionName = actionName;
		}
		
		public long getRecId()
		{
			return recId;
		}

		public void setRecId(long recId)
		{
			this.recId = recId;
		}
	}
    
    private List<ResentCallsView> list;
    private Context mContext;
    
    /**
     * Keeps the caller's list itself rather than a copy, so later changes to that list are what
     * getCount and getView see.
     */
    public ResentCallsListAdapter(List<ResentCallsView> calls, Context ctx)
    {
        mContext = ctx;
        list = calls;
    }

    public Context getContext()
    {  
        return mContext;  
    }  

    @Override
    public int getCount() 
    {
        return list.size();
    }

    @Override
    public Object getItem(int position) 
    {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) 
    {
        // Ids are positions, so a caller needing the stored record id reads getRecId on the result
        // of getItem.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
    	View v=null;
        View rowView = convertView;
        
        final ResentCallsView contactView = list.get(position);
        if (contactView != null)
        {
	        // Inflate only when there is no recycled row, since a recycled row already holds the
	        // three child views.
	        if (rowView == null) 
	        {
	            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            rowView = inflater.inflate(R.layout.contact_action_list_item, null);
	        }
	      
	        TextView actionN = (TextView) rowView.findViewById(R.id.contact_action_name);
	        TextView actionD = (TextView) rowView.findViewById(R.id.contact_action_destination);
	        ImageView actionI = (ImageView) rowView.findViewById(R.id.contact_action_icon);
	        actionN.setText(contactView.actionName);
	        actionD.setText(contactView.destination);
	        
			// Each of the six types has a case below, so this starting value is always replaced
			// for a non-null type. A null type makes the switch throw NullPointerException.
			int imageId = R.drawable.incomming_accepted;
			switch (contactView.type)
			{
			case INCOMING_ACCEPTED:
				imageId = R.drawable.incomming_accepted;
				break;
			case INCOMING_CANCELED:
				imageId = R.drawable.incomming_canceled;
				break;
			case INCOMING_MISSED:
				imageId = R.drawable.incomming_missed;
				break;
			case OUTGOING_ANSWERED:
				imageId = R.drawable.outgoing_answered;
				break;
			case OUTGOING_CANCELED:
				imageId = R.drawable.outgoing_canceled;
				break;
			case OUTGOING_NO_ANSWER:
				imageId = R.drawable.outgoing_no_answer;
				break;
			}
			
	        // Set on each call so that a recycled row never keeps the previous record's icon.
	        actionI.setImageResource(imageId);
	        
	        v = rowView;
        }
        
        
        // Null only when the list holds a null record at this position.
        return v;
    }
}
