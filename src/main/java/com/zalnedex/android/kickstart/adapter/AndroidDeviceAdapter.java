/*
 * Displays a list of AndroidDevice objects, filling each row from android_device_item with the
 * device's name, id and position. A convertView supplied by the list is reused instead of
 * inflating a new row. getCount treats a null list as empty, while getItem and getView index the
 * list kept from the constructor directly.
 */
package com.zalnedex.android.kickstart.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalnedex.android.kickstart.R;
import com.zalnedex.android.kickstart.model.AndroidDevice;

import java.util.List;

public class AndroidDeviceAdapter extends ArrayAdapter<AndroidDevice> {
    private Context context;
    private List<AndroidDevice> devices;

    public AndroidDeviceAdapter(Context context, int textViewResourceId,
                                List<AndroidDevice> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        devices = objects;
    }

    @Override
    public int getCount() {
        // With a null list the count is 0, so the list never asks getItem or getView for a
        // position.
        return (null == devices) ? 0 : devices.size();
    }

    @Override
    public AndroidDevice getItem(int location) {
        return devices.get(location);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AndroidDevice device = devices.get(position);
        View view;

        // Only a missing convertView triggers inflation. A recycled row has all three text fields
        // overwritten below, so no stale values remain.
        if (convertView == null) {
            LayoutInflater li = LayoutInflater.from(context);
            view = li.inflate(R.layout.android_device_item, parent, false);
        } else {
            view = convertView;
        }

        TextView tv = (TextView) view.findViewById(R.id.tv_device_name);
        tv.setText(device.getName());

        tv = (TextView) view.findViewById(R.id.tv_device_id);
        // The id and position are turned into decimal text before setText, so the number is
        // displayed rather than passed to an overload that takes an int.
        tv.setText(Integer.valueOf(device.getId()).toString());

        tv = (TextView) view.findViewById(R.id.tv_device_position);
        tv.setText(Integer.valueOf(device.getPosition()).toString());

        return view;
    }

}
