package adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.fendeno.emilocker.distributor.R;
import com.fendeno.emilocker.distributor.api.KeyTransferModel;

import java.util.List;

/**
 * Key history rows: the retailer, then date, keys and price as the server sent them.
 */
public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.Holder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private final Context context;
    private final List<KeyTransferModel> items;
    private final OnItemClickListener listener;

    public HistoryAdapter(Context context, List<KeyTransferModel> items, OnItemClickListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView retailer;
        final TextView detail;

        Holder(LinearLayout row, TextView retailer, TextView detail) {
            super(row);
            this.retailer = retailer;
            this.detail = detail;
        }
    }

    private int dp(int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_card_rounded));
        row.setPadding(dp(14), dp(10), dp(14), dp(10));
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(-1, -2);
        params.setMargins(dp(10), dp(5), dp(10), dp(5));
        row.setLayoutParams(params);
        TextView retailer = new TextView(context);
        retailer.setTextSize(15);
        retailer.setTextColor(ContextCompat.getColor(context, R.color.title_text));
        TextView detail = new TextView(context);
        detail.setTextSize(13);
        detail.setTextColor(ContextCompat.getColor(context, R.color.subtitle_text));
        row.addView(retailer);
        row.addView(detail);
        return new Holder(row, retailer, detail);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        KeyTransferModel item = items.get(position);
        holder.retailer.setText(item.getRetailerName());
        holder.detail.setText(item.getDate() + "  ·  " + item.getKeys() + " keys  ·  ₹" + item.getPrice());
        holder.itemView.setOnClickListener(v -> listener.onItemClick(holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
