/*
 * Shows a list of Approval objects in a RecyclerView, one row per item with its text and amount,
 * an optional store icon, and confirm and cancel buttons. Taps are passed to the ApprovalListener
 * as the row's current adapter position. The adapter removes nothing on a tap; rows leave only
 * through removeItem, which returns the removed Approval and notifies the view. The adapter works
 * on its own copy of the list, so only addItem and removeItem change what is shown.
 */
package com.Pririro.FC_App;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class ApprovalsAdapter extends RecyclerView.Adapter<ApprovalsAdapter.ViewHolder> {
    private final List<Approval> mData;
    private final LayoutInflater mInflater;
    private final ApprovalListener listener;

    public interface ApprovalListener {
        void onApprovalConfirmed(int position);
        void onApprovalCancelled(int position);
    }

    /**
     * Copies the given list, so later changes to the caller's list neither show up here nor upset
     * the positions the view holds.
     */
    ApprovalsAdapter(Context context, List<Approval> data, ApprovalListener listener) {
        this.mInflater = LayoutInflater.from(context);
        this.mData = new ArrayList<>(data);
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.approvals_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Approval item = mData.get(position);

        Drawable myicon = ContextCompat.getDrawable(holder.myTextView.getContext(), R.drawable.store);
        // Only type "3" gets the store icon; a null type throws here. Other types clear it, since a
        // recycled holder may still show the icon of an earlier row.
        if(item.getItemType().equals("3")) {
            TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(holder.myTextView, myicon, null, null, null);
        } else {
            TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(holder.myTextView, null, null, null, null);
        }
        holder.myTextView.setTooltipText(item.getDateTime());

        // The row text joins text and amount, e.g. "Lunch" and "12.50" give "Lunch - 12.50"; the
        // date only appears as the tooltip.
        holder.myTextView.setText(item.getItemText() + " - " + item.getItemAmount());

        // Handle button clicks, at the row's position when clicked: rows below a removed one move
        // up without being bound again.
        holder.confirmButton.setOnClickListener(v -> listener.onApprovalConfirmed(holder.getBindingAdapterPosition()));
        holder.cancelButton.setOnClickListener(v -> listener.onApprovalCancelled(holder.getBindingAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    // Remove item when approved or canceled
    public Approval removeItem(int position) {
        // The position must be in range or List.get throws; a tap handled after its row has gone
        // can report RecyclerView.NO_POSITION (-1), which fails here.
        Approval item = mData.get(position);
        mData.remove(position);
        // Announcing just this removal lets RecyclerView shift the rows below instead of rebinding
        // every row.
        notifyItemRemoved(position);
        return item;
    }

    // Append an item to the end of the list
    public void addItem(Approval app) {
        mData.add(app);
        // After the add, the new item sits at size - 1, e.g. 4 items become 5 and index 4 is
        // announced.
        notifyItemInserted(mData.size() - 1);
    }

    /**
     * Looks up the text view and both buttons once per inflated row, so each bind reuses them.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView myTextView, dateTimeTextView, myAmountView;
        ImageButton confirmButton, cancelButton;

        ViewHolder(View itemView) {
            super(itemView);
            myTextView = itemView.findViewById(R.id.item_text);
            confirmButton = itemView.findViewById(R.id.confirm_button);
            cancelButton = itemView.findViewById(R.id.cancel_button);
        }
    }
}
