/*
 * Feeds an ExpandableListView with GATT services as groups and their characteristics as children.
 * Groups are string maps read through two caller-given keys, and children are
 * BleCharacteristicData objects whose property bits decide which read and write rows appear. Row
 * views are recycled through holder objects kept in each view's tag. Tap handlers send read and
 * write taps to the hosting context, cast to DeviceControlActivity, by group and child position,
 * and open property and descriptor dialogs.
 */
package com.garmero.bletool;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceExpandableListAdapter extends BaseExpandableListAdapter {

	private final static String TAG = "SELAdapter";
	
	Context lContext;
	ArrayList<HashMap<String, String>> gattServiceData;
	ArrayList<ArrayList<BleCharacteristicData>> gattCharacteristicData;
	LayoutInflater mInflater;
	/**
	 * Index 0 is the key for the service name and index 1 the key for the UUID in each group map,
	 * so at least two keys are needed.
	 */
	String[] mGroupKeys;

	/**
	 * The lists are cast, not copied, so callers must pass an ArrayList of HashMap and an
	 * ArrayList of ArrayList. Each later call reads the caller's lists as they stand at that
	 * moment.
	 */
	public ServiceExpandableListAdapter(Context context,
			List<? extends Map<String, ?>> groupData,
			String[] groupKeys,
			List<? extends List<BleCharacteristicData>> childData) {
		lContext = context;
		gattServiceData = (ArrayList<HashMap<String, String>>)groupData;
		gattCharacteristicData = (ArrayList<ArrayList<BleCharacteristicData>>)childData;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mGroupKeys = groupKeys;
	}

	public void clear() {
		
	}
	
	@Override
	public int getGroupCount() {
		return gattServiceData.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Child lists line up with groups by index, so every group needs a child list, even an
		// empty one.
		return gattCharacteristicData.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return gattServiceData.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return gattCharacteristicData.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are plain positions, and hasStableIds returning false tells the list not to keep
		// them across data changes.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	static class ViewHolderGroup {
		TextView groupName;
		TextView groupUuid;
	}
	
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		
		ViewHolderGroup viewHolderG;
		
		// Inflation and the findViewById lookups run only when no recycled view is offered. A
		// recycled view brings its holder back through its tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.groupitem_service, null);

			viewHolderG = new ViewHolderGroup();
			viewHolderG.groupName = (TextView) convertView.findViewById(R.id.group_service_name);
			viewHolderG.groupUuid = (TextView) convertView.findViewById(R.id.group_service_uuid);
			convertView.setTag(viewHolderG);
		} else {
			viewHolderG = (ViewHolderGroup) convertView.getTag();
		}

		String service_name = gattServiceData.get(groupPosition).get(mGroupKeys[0]);
		String service_uuid = gattServiceData.get(groupPosition).get(mGroupKeys[1]);
		
		viewHolderG.groupName.setText(service_name);
		// A UUID value u is shown as "(u)".
		viewHolderG.groupUuid.setText("(" + service_uuid + ")");

		return convertView;
	}

	static class ViewHolderChild {

		TextView childName;
		TextView childUuid;
		TextView childProperties;
		LinearLayout childReadLayout;
		TextView childReadButton;
		TextView childReadString;
		TextView childReadHex;
		LinearLayout childWriteLayout;
		TextView childWriteButton;
		TextView childWriteString;
		TextView childWriteHex;
		
		TextView childDesc;
	}
	
	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		
		ViewHolderChild viewHolderC;
		
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.childitem_characteristic, null);
			
			viewHolderC = new ViewHolderChild();
			viewHolderC.childName = (TextView) convertView.findViewById(R.id.child_char_name);
			viewHolderC.childUuid = (TextView) convertView.findViewById(R.id.child_char_uuid);
			viewHolderC.childProperties = (TextView) convertView.findViewById(R.id.child_char_properties);
			viewHolderC.childReadLayout = (LinearLayout) convertView.findViewById(R.id.child_char_read_layout);
			viewHolderC.childReadButton = (TextView) convertView.findViewById(R.id.child_char_read_title);
			viewHolderC.childReadString = (TextView) convertView.findViewById(R.id.child_char_read_str);
			viewHolderC.childReadHex = (TextView) convertView.findViewById(R.id.child_char_read_hex);
			viewHolderC.childWriteLayout = (LinearLayout) convertView.findViewById(R.id.child_char_write_layout);
			viewHolderC.childWriteButton = (TextView) convertView.findViewById(R.id.child_char_write_title);
			viewHolderC.childWriteString = (TextView) convertView.findViewById(R.id.child_char_write_str);
			viewHolderC.childWriteHex = (TextView) convertView.findViewById(R.id.child_char_write_hex);

			viewHolderC.childDesc = (TextView) convertView.findViewById(R.id.child_desc_str);

			convertView.setTag(viewHolderC);
		} else {
			viewHolderC = (ViewHolderChild) convertView.getTag();
		}

		// The row's fields are bound only for a non-null entry.
		final BleCharacteristicData childObj = gattCharacteristicData.get(groupPosition).get(childPosition);
		
		if( childObj != null ) {
			String char_name = childObj.nameString;
			String char_uuid = childObj.uuidString;
			final String char_properties = childObj.propString;
			
			String char_read_string = childObj.recvString;
			String char_read_hex = childObj.recvByteString;
			String char_write_string = childObj.sendString;
			String char_write_hex = childObj.sendByteString;

			viewHolderC.childName.setText(char_name);
			viewHolderC.childUuid.setText("(" + char_uuid + ")");
			viewHolderC.childProperties.setText("Property : " + char_properties);
			// The listener is set again on each bind so a recycled row opens the dialog for its
			// current characteristic. The byte cast keeps the low 8 property bits.
			viewHolderC.childProperties.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// show dialog for properties
					PropertyParser.buildDialog(lContext, (byte)childObj.propInt, char_properties).show();
				}
			});
			
			int cProp = childObj.propInt;

			//READ layout
			if( (cProp & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
				viewHolderC.childReadLayout.setVisibility(View.VISIBLE);
				
				viewHolderC.childReadString.setText(char_read_string);
				viewHolderC.childReadHex.setText(char_read_hex);

				if( (cProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
					viewHolderC.childReadButton.setText("NR");
				} else {
					viewHolderC.childReadButton.setText("R");
				}
				
				// Tapping throws ClassCastException unless the adapter was built with a
				// DeviceControlActivity as its context.
				viewHolderC.childReadButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						((DeviceControlActivity)lContext).onReadClick(groupPosition, childPosition);
					}
				});
			} else {
				// GONE frees the row's space and also hides a read row a recycled view left
				// visible.
				viewHolderC.childReadLayout.setVisibility(View.GONE);
			}
			
			//WRITE layout
			// Any of the three write kinds shows the write row.
			if( (cProp & (BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
					| BluetoothGattCharacteristic.PROPERTY_WRITE
					| BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE)) > 0) {
				// With propInt 0x04, 0x04 & 0x4C gives 4, which is above zero, so a
				// write-without-response characteristic still shows this row.
				viewHolderC.childWriteLayout.setVisibility(View.VISIBLE);
				viewHolderC.childWriteString.setText(char_write_string);
				viewHolderC.childWriteHex.setText(char_write_hex);
				viewHolderC.childWriteButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						((DeviceControlActivity)lContext).onWriteClick(groupPosition, childPosition);
					}
				});
			} else {
				viewHolderC.childWriteLayout.setVisibility(View.GONE);
			}
			
			//DESC layout
			String desc_str = "descriptor : ";
			// Each descriptor adds its UUID and hex value, plus its text value when the UUID
			// matches DES_CUD ignoring case. A null or empty list gives "descriptor : null".
			if( childObj.descArray != null && childObj.descArray.size() > 0) {
				for( BleCharacteristicData.CharDescData d_data : childObj.descArray ) {
					desc_str += "\n(" + d_data.uuidString + ")";
					desc_str += "\n    : " + d_data.valueHexString;
					if( (d_data.uuidString).equalsIgnoreCase(MyDescriptors.DES_CUD)) {
						desc_str += ("\n    : " + d_data.valueString);
					}
				}
			} else {
				desc_str += "null";
			}
			viewHolderC.childDesc.setText(desc_str);
			viewHolderC.childDesc.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The dialog gets the whole descriptor list, which may be null or empty.
					MyDescriptors.buildDisplayDialog(lContext, null, childObj.descArray).show();
				}
			});
		}
		
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Rows are not selectable. All interaction goes through the listeners set on their inner
		// views.
		return false;
	}

}
