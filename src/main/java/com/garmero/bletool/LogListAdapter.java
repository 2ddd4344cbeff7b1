/*
 * Holds log entries in memory in arrival order, each a time string and a text, and renders them as
 * list rows with the time in brackets. Only the String overload of addLogItem also passes the
 * entry to FileLog, which writes it only when file logging is on. Neither overload refreshes the
 * list, so callers notify the adapter afterwards.
 */
package com.garmero.bletool;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class LogListAdapter extends BaseAdapter {

	private ArrayList<LogItem> logItem;
	private LayoutInflater lInflator;
	private Context lContext;
	
	public LogListAdapter(Context context) {
		super();
		logItem = new ArrayList<LogListAdapter.LogItem>();
		lContext = context;
		lInflator = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public static class LogItem {
		String timeString;
		String contentString;
		
		public LogItem(String aTime, String aText) {
			timeString = aTime;
			contentString = aText;
		}
	}
	
	// add log item
	public void addLogItem(LogItem arg_item) {
		logItem.add(arg_item);
	}
	
	
	// add log item by not object but String argument.
	public void addLogItem(String arg_time, String arg_text) {
		LogItem n_item = new LogItem(arg_time, arg_text);
		logItem.add(n_item);
		
		// also write the item to the log file
		FileLog.writeLogToFile(arg_time, arg_text);
	}
	
	@Override
	public int getCount() { return logItem.size(); }

	@Override
	public Object getItem(int position) { return logItem.get(position); }

	/**
	 * Positions serve as ids; nothing is ever removed from the list, so each id keeps pointing at
	 * the same entry.
	 */
	@Override
	public long getItemId(int position) { return position; }
	
	static class LogViewHolder {
		TextView logTime, logText;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LogViewHolder viewHolder;
		
		// A new row inflates its layout once and caches both text views in its tag; recycled rows
		// reuse them.
		if(convertView == null) {
			convertView = lInflator.inflate(R.layout.listitem_log, null);
			viewHolder = new LogViewHolder();
			
			viewHolder.logTime = (TextView)convertView.findViewById(R.id.log_item_time);
			viewHolder.logText = (TextView)convertView.findViewById(R.id.log_item_text);
			convertView.setTag(viewHolder);
		} else viewHolder = (LogViewHolder)convertView.getTag();
		
		// Brackets the time the same way FileLog writes it in the file.
		viewHolder.logTime.setText("[" + logItem.get(position).timeString + "]");
		viewHolder.logText.setText(logItem.get(position).contentString);
		
		return convertView;
	}
}
