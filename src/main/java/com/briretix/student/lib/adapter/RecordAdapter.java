/*
 * Shows a list of past-class recordings as cards. Each card has the teacher name, a shortened
 * description, a duration, a cover image, and a date header that appears only when the day differs
 * from the row above. setData appends to dataList and refreshes the list, while clearData empties
 * it without refreshing. Clicks on the card or its more icon all go to this adapter's onClick. It
 * reads the row position stored on the view and forwards it to the listener with type ITEM_CLICK
 * or MORE_IMAGE, so setListener must be called before any click arrives.
 */
package com.briretix.student.lib.adapter;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.briretix.student.lib.R;
import com.briretix.student.lib.model.HistoryClassEntity;
import com.briretix.student.lib.util.Res;
import com.briretix.util.TimeUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 功能：回看列表
 */

public class RecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    private LayoutInflater inflater;

    /**
     * Backing list for the rows; setDate compares each entry with the one before it, so the order
     * of this list decides where date headers appear.
     */
    public List<HistoryClassEntity.RsBean> dataList = new ArrayList<>();
    /**
     * Type codes passed as the second argument of OnClickListener.onClick to tell the more icon
     * apart from the whole card.
     */
    public static final int MORE_IMAGE = 1; //三个小点
    public static final int ITEM_CLICK = 0;

    private Context mContext;

    /**
     * Appends rather than replaces, so successive pages accumulate; call clearData first to start
     * over.
     */
    public void setData(List<HistoryClassEntity.RsBean> data) {
        dataList.addAll(data);
        notifyDataSetChanged();
    }


    public List<HistoryClassEntity.RsBean> getData() {
        return dataList;
    }

    /**
     * Does not notify the RecyclerView, so a following setData (or a notify call) is needed before
     * the screen reflects the empty list.
     */
    public void clearData() {
        dataList.clear();
    }

    public RecordAdapter(Context mContext) {
        this.inflater = LayoutInflater.from(mContext);
        this.mContext = mContext;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layout = inflater.inflate(R.layout.recycleview_item_history_layout, parent, false);
        return new ItemViewHolder(layout);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        HistoryClassEntity.RsBean bean = dataList.get(position);
        ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
        itemViewHolder.tvTeacherName.setText(bean.getTeacherName());
        itemViewHolder.moreImage.setVisibility(bean.isExistClassExam() ? View.VISIBLE : View.GONE); //是否存在课堂小测。。
        // A description of 30 or more characters keeps its first 29 characters plus "...", e.g. 40
        // characters become 29 + "..."; one of 29 characters is shown whole.
        if (bean.getShortDesc().length() >= 30) {
            String shortDesc = bean.getShortDesc().substring(0, 29) + "...";//限制字数
            itemViewHolder.tvTitle.setText(shortDesc);
        } else {
            itemViewHolder.tvTitle.setText(bean.getShortDesc());
        }

        //超过一小时显示时分秒，否则按 duration_format 显示分秒
        if (bean.getDuration() >= 3600) {
            // Duration is in seconds; for 3725, hour = 1, minute = 62 - 60 = 2, second = 5, giving
            // "1时2分5秒".
            int duration = bean.getDuration();
            int hour = duration / 3600;
            int minute = duration / 60 - hour * 60;
            int second = duration % 60;
            itemViewHolder.durationTv.setText(hour + "时" + minute + "分" + second + "秒");
        } else {
            // Below one hour, minutes and seconds go into the duration_format string, e.g. 125
            // seconds passes 2 and 5.
            itemViewHolder.durationTv.setText(mContext.getString(R.string.duration_format, bean.getDuration() / 60, bean.getDuration() % 60));
        }
        // The cover URL is resolved through Res.getCoverImag, and defaultcourseover2 is given as
        // the default drawable to UrlImageViewHelper.
        String url = dataList.get(position).getFileCommon().getCover();
        UrlImageViewHelper.setUrlDrawable(itemViewHolder.imageCover, Res.getCoverImag(url), R
                .drawable.defaultcourseover2);

        setDate(position, bean, itemViewHolder);//设置时间日期
        // The adapter itself handles both clicks, and the row position is stored under
        // R.id.tag_position on every bind because holders are recycled and reused for other
        // positions.
        itemViewHolder.itemView.setOnClickListener(this);
        itemViewHolder.moreImage.setOnClickListener(this);
        itemViewHolder.itemView.setTag(R.id.tag_position, position);
        itemViewHolder.moreImage.setTag(R.id.tag_position, position);
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    /**
     * 设置日期，判断是否需要显示日期
     *
     * @param position
     * @param bean
     * @param itemViewHolder
     */
    private void setDate(int position, HistoryClassEntity.RsBean bean, ItemViewHolder itemViewHolder) {
        // The header is hidden when this row's year-month-day string equals the previous row's, so
        // rows from the same day must be adjacent for grouping to work.
        if (position != 0) {
            String date = TimeUtil.format(bean.getCreateTime(), TimeUtil.formatStringYMD);
            String previousDate = TimeUtil.format(dataList.get(position - 1).getCreateTime(), TimeUtil.formatStringYMD);
            if (date.equals(previousDate)) {
                itemViewHolder.dateTv.setVisibility(View.GONE);
            } else {
                itemViewHolder.dateTv.setVisibility(View.VISIBLE);
                // The year is the first four characters of the YMD string. For the current year
                // the header shows month.day plus the weekday, otherwise the full date plus the
                // weekday.
                String year = TimeUtil.format(bean.getCreateTime(), TimeUtil.formatStringYMD).substring(0, 4);
                Calendar cal = Calendar.getInstance();
                int curYear = cal.get(Calendar.YEAR);
                if (year.equals(String.valueOf(curYear))) {
                    itemViewHolder.dateTv.setText(TimeUtil.format(bean.getCreateTime(), TimeUtil.formatStringMD_point) + TimeUtil.getWeek(mContext, bean.getCreateTime(), ""));
                } else {
                    itemViewHolder.dateTv.setText(TimeUtil.format(bean.getCreateTime(), TimeUtil.formatStringYMDd) + TimeUtil.getWeek(mContext, bean.getCreateTime(), ""));
                }
            }
        } else {
            // The first row has no predecessor, so its header is always shown, using the same year
            // rule as the branch above.
            itemViewHolder.dateTv.setVisibility(View.VISIBLE);
            //需要判断是否是当前年显示月日
            String year = TimeUtil.format(bean.getCreateTime(), TimeUtil.formatStringYMD).substring(0, 4);
            Calendar cal = Calendar.getInstance();
            int curYear = cal.get(Calendar.YEAR);

            if (year.equals(String.valueOf(curYear))) {
                itemViewHolder.dateTv.setText(TimeUtil.format(bean.getCreateTime(), TimeUtil.formatStringMD_point) + TimeUtil.getWeek(mContext, bean.getCreateTime(), ""));
            } else {
                itemViewHolder.dateTv.setText(TimeUtil.format(bean.getCreateTime(), TimeUtil.formatStringYMDd) + TimeUtil.getWeek(mContext, bean.getCreateTime(), ""));
            }
        }
    }

    @Override
    public void onClick(View view) {
        // The tag set in onBindViewHolder gives the row; only the more_image view maps to
        // MORE_IMAGE, and any other clicked view counts as a card click.
        int position = (Integer) view.getTag(R.id.tag_position);
        if (view.getId() == R.id.more_image) {
            listener.onClick(position, MORE_IMAGE, view);
        } else {
            listener.onClick(position, ITEM_CLICK, view);
        }
    }

    /**
     * Caches the row's views; the card's corner radius (4) and elevation (2) are set here in
     * pixels, overriding the layout.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView dateTv;
        private TextView tvTitle;
        private TextView tvTeacherName;
        private ImageView imageCover;
        private TextView durationTv;
        ImageView moreImage;

        public ItemViewHolder(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.textview_title_record);
            tvTeacherName = itemView.findViewById(R.id.tv_teacher_name);
            imageCover = itemView.findViewById(R.id.image_cover_history);
            durationTv = itemView.findViewById(R.id.tv_duration);
            dateTv = itemView.findViewById(R.id.date_divider);
            moreImage = itemView.findViewById(R.id.more_image);
            CardView cardView = itemView.findViewById(R.id.cardview_history);
            cardView.setRadius(4);
            cardView.setCardElevation(2);
        }
    }


    /**
     * Receiver of row clicks; onClick calls it directly with the position, type code and clicked
     * view.
     */
    public OnClickListener listener;

    public interface OnClickListener {
        void onClick(int poistion, int type, View view);
    }

    public void setListener(OnClickListener listener) {
        this.listener = listener;
    }
}
