/*
 * Binds a list of Guancang records to item_map_child rows. Each row shows the record's name, its
 * distance from a reference point in front of its address, a maintenance or normal status label,
 * and a type icon. The reference latitude and longitude start at 0 and change only together with
 * the list through setData, so distances use the point from the last non-null setData call. Row
 * clicks reach the adapter itself, which reads the position stored in the view tag during binding
 * and forwards it to the registered OnRecyclerViewItemClickListener.
 */
package com.dr.culturalglory.activity.library.adapter;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.dr.culturalglory.R;
import com.dr.culturalglory.model.Guancang;
import com.dr.culturalglory.util.CommonUtil;

import java.text.DecimalFormat;
import java.util.List;

import pl.droidsonroids.gif.GifImageView;

public class ChildMapAdapter extends RecyclerView.Adapter<ChildMapAdapter.ViewHolder> implements View.OnClickListener{
    Context context;
    /**
     * Held by reference, so clearData empties this same list object, including a list the caller
     * passed in.
     */
    List<Guancang> list;
    /**
     * Stays null until setOnItemClickListener is called, and clicks are dropped while it is null.
     */
    private OnRecyclerViewItemClickListener mOnItemClickListener = null;
    double latitude= 0;//用于计算距离的纬度
    double longitude=0;//用于计算距离的经度


    public ChildMapAdapter(Context context, List<Guancang> list) {
        this.context = context;
        this.list = list;
    }

    /**
     * Clears the held list in place instead of replacing it, then redraws, so getItemCount returns
     * 0 afterwards.
     */
    public void clearData() {
        list.clear();
        notifyDataSetChanged();
    }

    /**
     * A null list is ignored along with the new coordinates, so the previous point and rows stay
     * as they were.
     */
    public void setData(List<Guancang> list, double latitude,double longitude) {
        if (list != null) {
            this.latitude=latitude;
            this.longitude=longitude;
            this.list = list;
            notifyDataSetChanged();
        }
    }
    /**
     * Returns null only when no list is held; a position outside the list still throws from
     * List.get.
     */
    public Guancang getData(int position) {
        if (list != null) {
            return list.get(position);
        }
        return null;
    }

    /**
     * Looks up the four row views once per inflated row and makes the adapter the row's click
     * listener, so a single onClick serves every row.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        AppCompatTextView nameView;
        AppCompatTextView addressView;
        AppCompatTextView stateView;
        GifImageView typeImg;

        public ViewHolder(View itemView) {
            super(itemView);
            nameView = (AppCompatTextView) itemView.findViewById(R.id.text_map_name);
            addressView = (AppCompatTextView) itemView.findViewById(R.id.text_map_address);
            stateView = (AppCompatTextView) itemView.findViewById(R.id.text_map_state);
            typeImg = (GifImageView) itemView.findViewById(R.id.img_type);
            itemView.setOnClickListener(ChildMapAdapter.this);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_map_child, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ChildMapAdapter.ViewHolder holder, final int position) {
        // The position is stored as the row's tag so onClick can recover which item was tapped;
        // rebinding a recycled row overwrites it.
        holder.itemView.setTag(position);
        Guancang guancang = list.get(position);
        //名称
        String name = CommonUtil.removeNull(guancang.getOrganiseName());
        holder.nameView.setText(name);
        //算出距离
        LatLng p1 = new LatLng(latitude, longitude);//当前位置
        String longitude = CommonUtil.removeNull(guancang.getLongitude());
        String latitude = CommonUtil.removeNull(guancang.getLatitude());
        String distanceText = "";
        // A distance is computed only when both coordinate strings are non-empty; otherwise the
        // address is shown with no distance prefix. A non-numeric string would make parseDouble
        // throw.
        if(!longitude.equals("")&&!latitude.equals("")){
            double dLongitude = Double.parseDouble(longitude);
            double dLatitude = Double.parseDouble(latitude);
            LatLng  p2 = new LatLng(dLongitude,dLatitude); //初始化marker点的位置
            Double distance = DistanceUtil.getDistance(p1, p2);//distance单位是米
            // #.00 keeps exactly two decimals: 1534.2 m becomes 1.5342 and prints as 1.53km, while
            // 850 m prints as 850.00m. The two trailing spaces separate the distance from the
            // address.
            DecimalFormat decimalFormat=new  DecimalFormat("#.00");
            if(distance>=1000){
                distanceText = decimalFormat.format(distance/1000) + "km  ";
            }else {
                distanceText = decimalFormat.format(distance) + "m  ";
            }

        }
        //地址
        String address = CommonUtil.removeNull(guancang.getAddress());
        SpannableString ssb = new SpannableString(distanceText + address);
        holder.addressView.setText(ssb);
        //状态 0维护，其余正常
        String status = CommonUtil.removeNull(guancang.getStatus());
        // Only the exact string 0 shows the red 维护 label; any other value, empty included, shows
        // 正常 in the sky colour.
        if (status.equals("0")) {
            holder.stateView.setText("维护");
            holder.stateView.setTextColor(context.getResources().getColor(R.color.selfButtonRed));
        } else {
            holder.stateView.setText("正常");
            holder.stateView.setTextColor(context.getResources().getColor(R.color.sky));
        }


        //图标
        String organiseType = CommonUtil.removeNull(guancang.getOrganiseType());
        // Types lh, wr, zz and zn each pick their own icon; ll and any unmatched type keep this
        // default icon.
        int iconRes = R.drawable.jyglogotitle;
        switch (organiseType){
            case "lh":
                iconRes = R.drawable.lianhe;
                break;
            case "wr":
                iconRes = R.drawable.wuren;
                break;
            case "zz":
                iconRes = R.drawable.zizhu;
                break;
            case "zn":
                iconRes = R.drawable.zhineng;
                break;
            case "ll":
                break;
        }
        holder.typeImg.setImageResource(iconRes);


    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public void setOnItemClickListener(OnRecyclerViewItemClickListener listener){
        this.mOnItemClickListener = listener;
    }

    /**
     * Every row click is reported as ViewName.BUTTON, so this adapter never sends TEXT.
     */
    @Override
    public void onClick(View v) {
        //使用getTag方法获取position
        int position = (Integer) v.getTag();
        if(mOnItemClickListener!=null){
            mOnItemClickListener.onClick(v,ViewName.BUTTON,position);
        }
    }

    public interface OnRecyclerViewItemClickListener{
        void onClick(View view, ViewName viewName, int position);
    }

    public enum ViewName{
        TEXT,
        BUTTON
    }
}
