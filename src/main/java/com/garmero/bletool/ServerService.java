/*
 * Holds the view of one GATT server service and its characteristics. The constructor inflates the
 * server_service layout with no parent, so a caller must attach it. setServiceView can replace it,
 * and getServiceView returns whichever view is current. close empties the characteristic list.
 */
package com.garmero.bletool;

import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class ServerService {

	private Context lContext;
	private LinearLayout serviceLayout;
	
	private BluetoothGattService gattService;
	private ArrayList<ServiceChara> charaList = new ArrayList<ServiceChara>();
	
	public ServerService(Context context) {
		this.lContext = context;
		makeView();
	}
	
	private void makeView() {
		LayoutInflater inflater = (LayoutInflater)lContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		serviceLayout = (LinearLayout)inflater.inflate(R.layout.server_service, null);
	}
	
	public void close() {
		charaList.clear();
	}
	
	public void setServiceView(LinearLayout s_layout) {
		serviceLayout = s_layout;
	}

	public LinearLayout getServiceView() { return serviceLayout; }

}
