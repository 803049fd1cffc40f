/*
 * Turns a Contact into a fixed list of actions and renders each as a row with a label, destination
 * and icon. The constructor adds exactly two entries, a SIP call and a SIP message, both aimed at
 * the contact's SIP number. Nothing else in the class changes the list afterwards. getView fills a
 * recycled or freshly inflated contact_action_list_item row from the entry at that position.
 */
package com.quanotro.siptarphone;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanotro.siptarphone.model.Contact;

import java.util.ArrayList;
import java.util.List;

public class ContactDetailsListAdapter extends BaseAdapter
{
	/**
	 * Only CALL_SIP and SEND_SIP_IM are used by this adapter's constructor.
	 */
	public enum ContactAction
	{
		CALL_SIP,
		SEND_SIP_IM,
		SEND_PTT,
		CALL_PHONE;
	};
	
	/**
	 * Inner, non-static class, so instances are created through an adapter instance, as the
	 * constructor does. getView reads its private fields directly.
	 */
	public class ContactActionView
	{
		private ContactAction action;
		private String destination;
		private String actionName;
		private int    actionIconId;
		
		public ContactActionView(ContactAction action, String destination,
				String actionName, int actionIconId)
		{
			super();
			this.action = action;
			this.destination = destination;
			this.actionName = actionName;
			this.actionIconId = actionIconId;
		}
		
		public ContactAction getAction()
		{
			return action;
		}
		
		public void setAction(ContactAction action)
		{
			this.action = action;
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
		
		public int getActionIconId()
		{
			return actionIconId;
		}
		
		public void setActionIconId(int actionIconId)
		{
			this.actionIconId = actionIconId;
		}
		
	}
    
    private List<ContactActionView> list;
    private Context mContext;
    
    /**
     * contact.getSipNumber() is read once per entry. Labels are literal strings, and icons are
     * platform drawables from android.R.
     */
    public ContactDetailsListAdapter(Contact contact, Context ctx)
    {
        mContext = ctx;
        list = new ArrayList<ContactDetailsListAdapter.ContactActionView>();
        
        list.add(new ContactActionView(ContactAction.CALL_SIP, contact.getSipNumber(), "Call via SIP", android.R.drawable.sym_action_call)); 
        list.add(new ContactActionView(ContactAction.SEND_SIP_IM, contact.getSipNumber(), "Send message via SIP", android.R.drawable.sym_action_chat));
        
        //TODO: check if contact has phone number and make action
        //TODO: check if contact has ptt abilities, then show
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
        // Item ids are the row positions.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
    	View v=null;
        View rowView = convertView;
        
        final ContactActionView contactView = list.get(position);
        if (contactView != null)
        {
	        // convertView is a row previously returned here, so it already holds the three child
	        // views. Only a missing row is inflated, with no parent attached.
	        if (rowView == null) 
	        {
	            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            rowView = inflater.inflate(R.layout.contact_action_list_item, null);
	        }
	      
	        TextView actionN = (TextView) rowView.findViewById(R.id.contact_action_name);
	        TextView actionD = (TextView) rowView.findViewById(R.id.contact_action_destination);
	        ImageView actionI = (ImageView) rowView.findViewById(R.id.contact_action_icon);
	        // Every field is set on each call because a recycled row still shows the previous
	        // entry's text and icon.
	        actionN.setText(contactView.actionName);
	        actionD.setText(contactView.destination);
	        actionI.setImageResource(contactView.actionIconId);
	        
	        v = rowView;
        }
        
        
        // Null only when the entry at this position is null, which the constructor never adds.
        return v;
    }
}
