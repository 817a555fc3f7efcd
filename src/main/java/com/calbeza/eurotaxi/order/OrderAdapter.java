/*
 * Keeps its own copy of the repository's orders in reverse arrival order and drives a RecyclerView
 * from it. loadOrders rebuilds the whole copy, while addOrder, updateOrder and removeOrder change
 * one entry and send the matching fine-grained notify call, so only that row is redrawn or
 * animated. Row taps go to the PhotoClickListener set with setOnItemClickListener, using the row's
 * position at tap time.
 */
package com.calbeza.eurotaxi.order;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.calbeza.eurotaxi.InflatingOrderItemView;
import com.calbeza.eurotaxi.OrderItemView;
import com.calbeza.eurotaxi.OrderRepository;
import com.calbeza.eurotaxi.model.Order;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The incoming order list: the repository's orders, newest first, one OrderItemView row each. New
 * orders go in at the top. Orders are matched by orderId. context and orderRepository must be set
 * before loadOrders runs; OrderAdapterFactory does both.
 */
public class OrderAdapter extends RecyclerView.Adapter<OrderAdapter.OrderViewHolder> {
    Context context;
    OrderRepository orderRepository;
    List<Order> orders = new ArrayList<>();
    private PhotoClickListener listener;

    void loadOrders() {
        // The repository keeps arrival order, so reversing puts the newest on top.
        orders = new ArrayList<>(orderRepository.getOrders());
        Collections.reverse(orders);
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(PhotoClickListener listener) {
        this.listener = listener;
    }

    /**
     * Null for a position outside the list, such as RecyclerView.NO_POSITION.
     */
    public Order getOrder(int position) {
        return position >= 0 && position < orders.size() ? orders.get(position) : null;
    }

    public void addOrder(Order order) {
        // Index 0 is the top row, so [C, B, A] plus D becomes [D, C, B, A], and
        // notifyItemInserted(0) animates only that row.
        orders.add(0, order);
        notifyItemInserted(0);
    }

    /**
     * An order that is not in the list is left out.
     */
    public void updateOrder(Order order) {
        // indexOf compares with Order.equals, so the updated order replaces the entry it equals
        // and keeps that row.
        int position = orders.indexOf(order);
        if (position >= 0) {
            orders.set(position, order);
            notifyItemChanged(position);
        }
    }

    public void removeOrder(Order order) {
        // A missing order gives -1 and is left out, so removing the same order twice does nothing.
        int position = orders.indexOf(order);
        if (position >= 0) {
            orders.remove(position);
            notifyItemRemoved(position);
        }
    }

    @Override
    public int getItemCount() {
        return orders.size();
    }

    @Override
    public OrderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The incoming list has no day headers, so rows show the date of orders not due today.
        OrderItemView view = InflatingOrderItemView.createOrderItemView(parent.getContext(), true, true, true);
        // The view is built in code rather than inflated against parent, so it gets RecyclerView
        // layout params here: full width, height from its content.
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new OrderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final OrderViewHolder holder, int position) {
        ((OrderItemView) holder.itemView).setOrder(orders.get(position));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at tap time rather than taken from onBindViewHolder's position, since
                // inserts at the top shift rows without rebinding them.
                int position = holder.getAdapterPosition();
                // Taps are ignored while no listener is set or the row is being removed.
                if (listener != null && position != RecyclerView.NO_POSITION) {
                    listener.onPhotoClick(v, position, position, v.getWidth());
                }
            }
        });
    }

    static class OrderViewHolder extends RecyclerView.ViewHolder {
        OrderViewHolder(OrderItemView itemView) {
            super(itemView);
        }
    }
}
