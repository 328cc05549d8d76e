/*
 * Shows classes in a grid and lets the user toggle any number of them on and off; the chosen rows
 * are kept as positions in the public checkPosition set. setChooseClassId loads the list and
 * preselects classes by id. Each item click flips its position in the set, repaints that item and
 * reports the position to the listener.
 */
package com.briretix.student.lib.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briretix.student.lib.R;
import com.briretix.student.lib.model.TeacherGroupEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 功能：选择班级（网格，可多选）
 */
public class ChooseClassAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface ClickListener {
        void onClick(int position);
    }

    Context mContext;
    List<TeacherGroupEntity> dataList = new ArrayList<>();
    ClickListener listener;

    /** 选中的位置 */
    public Set<Integer> checkPosition = new HashSet<>();

    public ChooseClassAdapter(Context context) {
        this.mContext = context;
    }

    public void setListener(ClickListener listener) {
        this.listener = listener;
    }

    /**
     * 显示这些班级，并选中 id 在 ids 中的班级
     */
    public void setChooseClassId(List<Integer> ids, List<TeacherGroupEntity> groups) {
        // Copying the list keeps later changes to the caller's list from shifting positions under
        // checkPosition.
        dataList = new ArrayList<>(groups);
        checkPosition.clear();
        for (int i = 0; i < dataList.size(); i++) {
            // For example, ids [3, 7] over groups with ids 7, 5 and 3 marks positions 0 and 2.
            if (ids.contains(dataList.get(i).getId())) {
                checkPosition.add(i);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_choose_class, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final MyViewHolder myViewHolder = (MyViewHolder) holder;
        myViewHolder.className.setText(dataList.get(position).getName());
        setChecked(myViewHolder.className, checkPosition.contains(position));
        myViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read from the holder at click time because the one bound earlier
                // may be stale after items move; NO_POSITION means the item is being removed.
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) {
                    return;
                }
                // remove returns false when the position was not selected, so this one step
                // toggles: a selected position is dropped, and any other is added.
                if (!checkPosition.remove(pos)) {
                    checkPosition.add(pos);
                }
                setChecked(myViewHolder.className, checkPosition.contains(pos));
                if (listener != null) {
                    listener.onClick(pos);
                }
            }
        });
    }

    private void setChecked(TextView view, boolean checked) {
        view.setBackgroundResource(checked ? R.drawable.green_shape : R.drawable.gray_shape);
        view.setTextColor(checked ? Color.WHITE : Color.parseColor("#333333"));
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView className;

        public MyViewHolder(View itemView) {
            super(itemView);
            className = itemView.findViewById(R.id.class_name);
        }
    }
}
