/*
 * Feeds a list of the answers under one question. Each row shows the answerer's name and creation
 * date and carries a follow-up button. setData replaces the rows and refreshes the list, and
 * getView reuses row views through a ViewHolder kept in the view's tag.
 */
package com.briretix.student.lib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.briretix.student.lib.R;
import com.briretix.student.lib.model.QADetailEntity;
import com.briretix.student.lib.model.QAListEntity;
import com.briretix.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能：辅导详情（回答列表）
 */
public class QADetailAdapterNew extends BaseAdapter {

    Context mContext;
    List<QADetailEntity> data = new ArrayList<>();
    View.OnClickListener listener;

    public QADetailAdapterNew(Context context) {
        this.mContext = context;
    }

    /**
     * @param thread 所属问题（标题栏已显示其主题，行内只显示回答人和日期）
     */
    public void setData(List<QADetailEntity> list, QAListEntity.ThreadBean thread) {
        // The list is copied, so changes the caller makes to its own list do not show until
        // setData is called again.
        data = new ArrayList<>(list);
        notifyDataSetChanged();
    }

    /**
     * 每行“追问”按钮的点击监听，按钮的 tag 为该行的 QADetailEntity
     */
    public void setOnClickListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public QADetailEntity getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_qa_detail, parent, false);
            holder = new ViewHolder();
            holder.name = convertView.findViewById(R.id.qa_detail_name);
            holder.date = convertView.findViewById(R.id.qa_detail_date);
            holder.zhuiwen = convertView.findViewById(R.id.zhuiwen);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        QADetailEntity entity = data.get(position);
        holder.name.setText(entity.getName());
        holder.date.setText(TimeUtil.format(entity.getCreateTime(), TimeUtil.formatStringYMD));
        // The tag is set on every bind; otherwise a recycled row would keep the entity of the row
        // it showed before, and the shared listener reads the entity from this tag.
        holder.zhuiwen.setTag(entity);
        holder.zhuiwen.setOnClickListener(listener);
        return convertView;
    }

    static class ViewHolder {
        TextView name;
        TextView date;
        Button zhuiwen;
    }
}
