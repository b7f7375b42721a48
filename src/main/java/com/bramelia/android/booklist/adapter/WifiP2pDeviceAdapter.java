/*
 * Lists Wi-Fi Direct peers from an array, one row per device showing its name and address, and
 * forwards a row tap to OnDeviceClickListener with that device. setDevices swaps in a new array
 * and redraws every row.
 */
package com.bramelia.android.booklist.adapter;

import android.net.wifi.p2p.WifiP2pDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bramelia.android.IdResources;
import com.bramelia.android.LayoutIds;

public class WifiP2pDeviceAdapter extends RecyclerView.Adapter<WifiP2pDeviceAdapter.DeviceViewHolder> {
    private WifiP2pDevice[] devices;
    private OnDeviceClickListener listener;

    public interface OnDeviceClickListener {
        void onDeviceClicked(WifiP2pDevice device);
    }

    public WifiP2pDeviceAdapter(WifiP2pDevice[] devices, OnDeviceClickListener listener) {
        this.devices = devices;
        this.listener = listener;
    }

    /**
     * Reads the array length directly, so the array must be non-null; an empty array shows no
     * rows.
     */
    @Override
    public int getItemCount() {
        return devices.length;
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder holder, int position) {
        final WifiP2pDevice device = devices[position];
        holder.nameView.setText(device.deviceName);
        holder.addressView.setText(device.deviceAddress);
        // A new listener is attached on each bind so a recycled row reports the device it
        // currently shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.onDeviceClicked(device);
            }
        });
    }

    /**
     * Keeps the given array reference without copying it.
     */
    public void setDevices(WifiP2pDevice[] devices) {
        this.devices = devices;
        notifyDataSetChanged();
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DeviceViewHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutIds.booklist_p2p_item, parent, false));
    }

    /**
     * Static holder keeping the two text views found once at creation.
     */
    public static class DeviceViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public TextView addressView;

        public DeviceViewHolder(View itemView) {
            super(itemView);

            nameView = (TextView) itemView.findViewById(IdResources.booklist_p2p_item_nameTextview);
            addressView = (TextView) itemView.findViewById(IdResources.booklist_p2p_item_addressTextview);
        }
    }
}
