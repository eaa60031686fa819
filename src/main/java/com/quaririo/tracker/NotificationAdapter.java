/*
 * Shows NotificationMessage items in a RecyclerView. onCreateViewHolder inflates a row and looks
 * up its five text views once, and onBindViewHolder copies one message's fields into them. A tap
 * on a row is turned back into the message at the row's current position and passed to the
 * listener. The adapter holds the caller's list itself rather than a copy, so additions or
 * clearing show up in getItemCount at once, but they only reach the screen after the caller
 * notifies the adapter.
 */
package com.quaririo.tracker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import model.NotificationMessage;

/**
 * Binds NotificationMessage rows to notification_list_row and reports taps to the listener.
 */
public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.MyViewHolder> {

    Context mContext;

    private final OnItemClickListener listener;
    private List<NotificationMessage> messages;

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView tv_plate_no, tv_imei, tv_msg, tv_event_time, tv_send_time;

        public MyViewHolder(View view) {
            super(view);
            tv_plate_no = view.findViewById(R.id.tv_plate_no);
            tv_imei = view.findViewById(R.id.tv_imei);
            tv_msg = view.findViewById(R.id.tv_msg);
            tv_event_time = view.findViewById(R.id.tv_event_time);
            tv_send_time = view.findViewById(R.id.tv_send_time);

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at click time because rows move after binding. It is
            // NO_POSITION while the row is being removed or while a data change waits for layout,
            // and in that case the tap is dropped instead of indexing the list with -1.
            int position = getBindingAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                listener.onItemClick(messages.get(position));
            }
        }
    }

    public interface OnItemClickListener {
        void onItemClick(NotificationMessage message);
    }

    public NotificationAdapter(Context context, List<NotificationMessage> messages, OnItemClickListener listener) {
        this.mContext = context;
        this.messages = messages;
        this.listener = listener;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself. The parent is still
        // passed so that the row's layout parameters resolve against it.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.notification_list_row, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        NotificationMessage message = messages.get(position);
        holder.tv_plate_no.setText(message.getPlateNo());
        holder.tv_imei.setText(message.getImei());
        holder.tv_msg.setText(message.getMsg());
        holder.tv_event_time.setText(message.getEventTime());
        holder.tv_send_time.setText(message.getSendTime());
    }

    @Override
    public int getItemCount() {
        // The count comes straight from the shared list, so an emptied list gives 0 even before
        // any redraw.
        return messages.size();
    }
}
