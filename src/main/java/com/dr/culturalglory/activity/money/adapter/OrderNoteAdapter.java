/*
 * Shows a list of payment records as RecyclerView rows, one record per row. Each row shows the
 * trade number, the total fee divided by 100 as a two-decimal amount, the end time reformatted for
 * reading, a result label chosen from the state code, a failure reason shown only for failed
 * payments, and a coloured pay type label. The adapter holds the caller's list itself: setData
 * swaps in a new list, while addData and clearData change the held list in place, and each of them
 * redraws the whole list.
 */
package com.dr.culturalglory.activity.money.adapter;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dr.culturalglory.R;
import com.dr.culturalglory.model.WxPay;
import com.dr.culturalglory.util.CommonUtil;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class OrderNoteAdapter extends RecyclerView.Adapter<OrderNoteAdapter.ViewHolder> {

    Context context;
    /**
     * Must be non-null, because getItemCount calls size on it. The caller's list object is shared,
     * so addData and clearData change it too.
     */
    List<WxPay> list;
    /**
     * The pattern always gives two decimals and at least one integer digit, so 5 becomes "0.05".
     */
    DecimalFormat decimalFormat=new DecimalFormat("0.00");

    public OrderNoteAdapter(Context context, List<WxPay> list) {
        this.context = context;
        this.list = list;
    }

    public void setData(List<WxPay> list){
        // A null argument keeps the current list instead of clearing it.
        if (list==null) return;
        this.list=list;
        this.notifyDataSetChanged();
    }
    /**
     * Appends into the held list itself, so that list must support addAll.
     */
    public void addData(List<WxPay> list){
        if (list==null) return;
        this.list.addAll(list);
        this.notifyDataSetChanged();
    }

    public void clearData(){
        this.list.clear();
        this.notifyDataSetChanged();
    }

    /**
     * There is no bounds check, so a bad position throws from list.get. Null comes back only when
     * no list is held.
     */
    public WxPay getData(int position){
        if (list!=null) return list.get(position);
        return null;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view= LayoutInflater.from(context).inflate(R.layout.item_order_note,parent,false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        WxPay wxPay=list.get(position);
        // A null entry returns before any view is set, so the row keeps whatever the reused holder
        // last showed.
        if (wxPay==null) return;

        holder.numberView.setText("支付单号:"+CommonUtil.removeNull(wxPay.getOut_trade_no()));

        // Held as a double, so fee/100 keeps the fraction: a total fee of 1234 shows
        // "支付金额:￥12.34".
        double fee=wxPay.getTotal_fee();
        holder.moneyView.setText("支付金额:￥"+CommonUtil.removeNull(decimalFormat.format(fee/100)));

        holder.timeView.setText("支付时间:"+CommonUtil.removeNull(formatDateString(wxPay.getTime_end())));

        String result="";
        String message="";
        // With a null state, result stays empty and messageView keeps the visibility the reused
        // holder had.
        if (wxPay.getState()!=null){
            switch (wxPay.getState()){
                case "1":
                    result="成功";
                    holder.messageView.setVisibility(View.GONE);
                    break;
                // Only state "2" shows the failure line and fills its text.
                case "2":
                    result="失败";
                    holder.messageView.setVisibility(View.VISIBLE);
                    message= CommonUtil.removeNull(formatDateString(wxPay.getResult_code()));
                    break;
                case "3":
                    result="已退款";
                    holder.messageView.setVisibility(View.GONE);
                    break;
                default:
                    holder.messageView.setVisibility(View.GONE);
                    break;
            }

        }

        holder.resultView.setText("支付结果:"+result);
        // The failure text is set even while the view is hidden, so it is only seen for state "2".
        holder.messageView.setText("失败原因:"+message);

        // Unknown or null pay types show an empty label. Only overdue fees are red.
        String type="";
        // The colour is reset on every bind because holders are reused. Without the reset, a row
        // once bound to "002" would stay red for other types.
        holder.typeView.setTextColor(context.getResources().getColor(R.color.sky));
        if (wxPay.getPay_type()!=null){
            switch (wxPay.getPay_type()){
                case "001":
                    type="普通押金";
                    break;
                case "002":
                    type="借书逾期款";
                    holder.typeView.setTextColor(context.getResources().getColor(R.color.selfButtonRed));
                    break;
                case "008":
                    type="丢失赔偿款";
                    break;
                case "009":
                    type="污损赔偿款";
                    break;
            }
        }

        holder.typeView.setText(type);

    }

    /**
     * Reformats a yyyyMMddHHmmss string as yyyy-MM-dd HH:mm:ss. When parsing fails the input is
     * returned unchanged, null too. New formatters are built on each call because
     * SimpleDateFormat keeps mutable state.
     */
    private String formatDateString(String date){
        if (date==null) return null;
        SimpleDateFormat format1=new SimpleDateFormat("yyyyMMddHHmmss");
        try {
            Date datetime=format1.parse(date);
            SimpleDateFormat format2=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return format2.format(datetime);
        } catch (ParseException e) {
            // After a parse failure the method falls through and returns the original string.
            e.printStackTrace();
        }
        return date;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Looks up the six text views once per inflated row, so binding does not search the layout
     * again.
     */
    class ViewHolder extends RecyclerView.ViewHolder{
        AppCompatTextView numberView;//订单号
        AppCompatTextView moneyView;//订单金额
        AppCompatTextView timeView;//支付时间
        AppCompatTextView resultView;//支付结果
        AppCompatTextView messageView;//失败信息
        AppCompatTextView typeView;//支付类型

        public ViewHolder(View itemView) {
            super(itemView);
            numberView=itemView.findViewById(R.id.text_order_number);
            moneyView=itemView.findViewById(R.id.text_order_money);
            timeView=itemView.findViewById(R.id.text_order_time);
            resultView=itemView.findViewById(R.id.text_order_result);
            messageView=itemView.findViewById(R.id.text_order_message);
            typeView=itemView.findViewById(R.id.text_order_type);
        }
    }


}
