/*
 * Builds an alert dialog listing fixed details of one charging socket. create() inflates a custom
 * view whose ListView is backed by LPSocketInfoListAdapter. That adapter always reports eight rows
 * and builds each one from the socket field at the moment it is drawn. The socket must be set,
 * through the constructor or setSocket, before rows are drawn. The picture and the type title come
 * from the shared manager's filter sockets, looked up by socketType.
 */
package com.selrivex.chargejuice;

import LanlaVio.CFFilterSockets;
import LanlaVio.CFSocket;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

public class LPSocketInfoView extends AlertDialog.Builder {

    public Activity activity;
    private CFSocket socket;
    private ListView listView;
    private LPSocketInfoListAdapter listAdapter;

    public LPSocketInfoView(Activity activity) {
        super(activity);

        this.activity = activity;
    }

    public LPSocketInfoView(Activity activity, CFSocket socket) {
        super(activity);

        this.activity = activity;
        this.socket = socket;
    }

    @Override
    public AlertDialog create() {
        // Each create() call makes a fresh list view with its own adapter and attaches it to the
        // dialog built by the base class.
        AlertDialog alertDialog = super.create();
        View v = LayoutInflater.from(this.activity).inflate(R.layout.lpsocket_info_view, null);
        listView = (ListView) v.findViewById(R.id.listView);
        listAdapter = new LPSocketInfoListAdapter();
        listView.setAdapter(listAdapter);

        alertDialog.setView(v);
        return alertDialog;
    }

    /**
     * The adapter reads socket each time it draws a row, so a new socket appears on the next
     * redraw; this method triggers no redraw itself.
     */
    public void setSocket(CFSocket newSocket) {
        socket = newSocket;
    }

    public class LPSocketInfoListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Fixed count: one image row followed by seven label/value rows, matching the cases in
            // getView.
            return 8;
        }

        @Override
        public Object getItem(int position) {
            // Rows are built directly from socket, so no item or id is supplied.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new view is inflated for each row and convertView is ignored. A position outside
            // 0–7 would return null, which getCount rules out.
            View v = null;
            switch (position) {
                case 0:
                    v = LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.socket_info_image_cell, null);
                    ImageView imageView = (ImageView) v.findViewById(R.id.imageView);
                    CFFilterSockets filterSockets = LPSharedManager.sharedManager().getFilterSockets();
                    // The URL is the socket format image with a resize query whose value comes
                    // from LPSharedManager.convertDpToPixel for 100.
                    String imageUrl = filterSockets.getSocketByType(socket.socketType).socketFormatImage + "?resize=x" + LPSharedManager.convertDpToPixel(100.0f, activity);
                    CFSocket.getImage(imageView, imageUrl);
                    // Tints the picture a uniform opaque gray.
                    imageView.setColorFilter(Color.argb(255, 102, 102, 102));
                    break;
                case 1:
                    v = LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.socket_info_text_cell, null);
                    ((TextView) v.findViewById(R.id.textViewTop)).setText(R.string.SocketInfoId);
                    TextView bottomTextView = (TextView) v.findViewById(R.id.textViewBottom);
                    bottomTextView.setText(String.valueOf(socket.ID));
                    break;
                case 2:
                    v = LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.socket_info_text_cell, null);
                    ((TextView) v.findViewById(R.id.textViewTop)).setText(R.string.SocketInfoType);
                    CFFilterSockets sockets = LPSharedManager.sharedManager().getFilterSockets();
                    // The type is shown by its title from filter sockets, not by the raw
                    // socketType.
                    String socketText = sockets.getSocketByType(socket.socketType).title;
                    TextView textViewBottom = (TextView) v.findViewById(R.id.textViewBottom);
                    textViewBottom.setText(socketText);
                    break;
                case 3:
                    v = LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.socket_info_text_cell, null);
                    ((TextView) v.findViewById(R.id.textViewTop)).setText(R.string.SocketInfoReference);
                    ((TextView) v.findViewById(R.id.textViewBottom)).setText(socket.reference);
                    break;
                case 4:
                    v = LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.socket_info_text_cell, null);
                    ((TextView) v.findViewById(R.id.textViewTop)).setText(R.string.SocketInfoPower);
                    ((TextView) v.findViewById(R.id.textViewBottom)).setText(String.format(Locale.ENGLISH, "%.1f kW", socket.power));
                    break;
                case 5:
                    v = LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.socket_info_text_cell, null);
                    ((TextView) v.findViewById(R.id.textViewTop)).setText(R.string.SocketInfoCurrent);
                    ((TextView) v.findViewById(R.id.textViewBottom)).setText(String.format(Locale.ENGLISH, "%.1f A", socket.current));
                    break;
                case 6:
                    v = LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.socket_info_text_cell, null);
                    ((TextView) v.findViewById(R.id.textViewTop)).setText(R.string.SocketInfoVoltage);
                    ((TextView) v.findViewById(R.id.textViewBottom)).setText(String.format(Locale.ENGLISH, "%.1f V", socket.voltage));
                    break;
                case 7:
                    v = LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.socket_info_text_cell, null);
                    ((TextView) v.findViewById(R.id.textViewTop)).setText(R.string.SocketInfoCurrentType);
                    ((TextView) v.findViewById(R.id.textViewBottom)).setText(socket.currentType.toUpperCase());
                    ((RelativeLayout) v.findViewById(R.id.bottomLine)).setVisibility(View.INVISIBLE);
                    break;
            }
            return v;
        }
    }
}
