/*
 * Lets the user pick a time range for a lesson history list and broadcasts it as two millisecond
 * timestamps plus a mode code. initData reads the previously chosen label from the intent and
 * presets the range. The today, week and month buttons recompute startTime and endTime from the
 * clock. The two date rows open a wheel date picker, and its callback writes the start or the end
 * depending on label. Confirming checks that the start is before the end, closes the screen and
 * sends the result on the select_time_historylesson action.
 */
package com.briretix.student.lib.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;
import com.briretix.student.lib.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SelectTimeActivity extends BaseActivity implements View.OnClickListener{
	private TextView tv_today,tv_week,tv_month,tv_start_time,tv_finish_time;
	private RelativeLayout rl_cancel,rl_ok;
	private LinearLayout ll_start_time,ll_finish_time;
	/**
	 * Tells the picker callback which field to fill: 1 for start, 2 for finish. The default of 1
	 * means a picker opened from initData edits the start.
	 */
	private int label=1;
	/**
	 * Both stay 0 until set, so OK is refused (0 >= 0) until a preset, or two custom dates, give a
	 * start before the end.
	 */
	private long startTime=0;
	private long endTime=0;
	private TimePickerView timePickerView;
	private int  function=-1;//0为今日，1为一周 2为一月 3 为自定义
	private TimePickerBuilder timePickerBuilder;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_select_time);
		initView();
		initData();
	}
	private void initView(){
		tv_today=findViewById(R.id.tv_today);
		tv_week=findViewById(R.id.tv_week);
		tv_month=findViewById(R.id.tv_month);
		tv_today.setOnClickListener(this);
		tv_week.setOnClickListener(this);
		tv_month.setOnClickListener(this);
		rl_cancel=findViewById(R.id.rl_cancel);
		rl_ok=findViewById(R.id.rl_ok);
		rl_cancel.setOnClickListener(this);
		rl_ok.setOnClickListener(this);
		ll_start_time = findViewById(R.id.layout_start_time);
		ll_finish_time = findViewById(R.id.layout_finish_time);
		ll_start_time.setOnClickListener(this);
		ll_finish_time.setOnClickListener(this);
		tv_start_time=findViewById(R.id.tv_start_time);
		tv_finish_time=findViewById(R.id.tv_finish_time);		
	}
	/*
	 * 
	 * 函数说明：data是接收上个界面点击条目的信息，
	 * 格式是：“今日，本周，本月”或者“2016.1.7-2016.1.8”
	 *
	 */
	private void initData(){
		startTime=0;
		endTime=0;
		Intent intent=getIntent();
		// The extra must be present, because it is compared with equals before any check. A custom
		// value such as 2016.1.7-2016.1.8 falls through to the else branch.
		String data=intent.getStringExtra("slected_time");
		if(data.equals(getString(R.string.today))){
			tv_today.setBackgroundResource(R.drawable.green_shape);
			getToday();
			function=0;
		}else if(data.equals(getString(R.string.this_week))){
			tv_week.setBackgroundResource(R.drawable.green_shape);
			recentSevenDays();
			function=1;
		}else if(data.equals(getString(R.string.this_month))){
			tv_month.setBackgroundResource(R.drawable.green_shape);
			recentAMonth();
			function=2;
		}else{
			// change turns 2016.1.7-2016.1.8 into [2016-1-7, 2016-1-8]; yyyy-MM-dd parsing accepts
			// the single-digit month and day.
			List<String> list=change(data);
			tv_start_time.setText(list.get(0));
			tv_finish_time.setText(list.get(1));
			SimpleDateFormat sd=new SimpleDateFormat("yyyy-MM-dd");
			try {
				Date startDate=sd.parse(list.get(0));
				Date finishDate=sd.parse(list.get(1));			
				startTime=defineStart(startDate);
				endTime=defineEnd(finishDate);
				log("选择的时间为--"+startTime+"\n"+endTime);
			} catch (Exception e) {
				log("格式转换错误"+e.toString());
			}
			// Opens the picker straight away with label still 1, so the first pick replaces the
			// start date.
			setTime();
			function=3;
		}
	}
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.rl_cancel:
			finish();
			break;
		case R.id.rl_ok:
			// Equal values are rejected too. A single custom day passes because it spans 00:00 to
			// 23:55.
			if(startTime>=endTime){
				Toast.makeText(SelectTimeActivity.this, getString(R.string.time_tips), Toast.LENGTH_SHORT).show();
				return;
			}
			// finish only schedules the close, so the broadcast below is still sent from this
			// method.
			finish();
			//将结果广播出去
			Intent lesson =new Intent("select_time_historylesson");
			lesson.putExtra("startTime", startTime);
			lesson.putExtra("endTime", endTime);
			lesson.putExtra("function", function);
			log("选择的时间为"+timeToTime(startTime)+"\n"+timeToTime(endTime));
			sendBroadcast(lesson);
			break;
		case R.id.layout_start_time:
			tv_today.setBackgroundResource(R.drawable.gray_shape);
			tv_week.setBackgroundResource(R.drawable.gray_shape);
			tv_month.setBackgroundResource(R.drawable.gray_shape);
			// label tells the picker callback which field to write. Choosing a row also drops any
			// preset highlight and switches the mode to custom (3).
			label=1;
			if(function!=3){
				function=3;
			}
			setTime();
			break;
		case R.id.layout_finish_time:
			tv_today.setBackgroundResource(R.drawable.gray_shape);
			tv_week.setBackgroundResource(R.drawable.gray_shape);
			tv_month.setBackgroundResource(R.drawable.gray_shape);
			label=2;
			if(function!=3){
				function=3;
			}
			setTime();
			break;
		case R.id.tv_today:
			function=0;
			tv_today.setBackgroundResource(R.drawable.green_shape);
			tv_week.setBackgroundResource(R.drawable.gray_shape);
			tv_month.setBackgroundResource(R.drawable.gray_shape);
			getToday();
			break;
		case R.id.tv_week:
			function=1;
			tv_today.setBackgroundResource(R.drawable.gray_shape);
			tv_week.setBackgroundResource(R.drawable.green_shape);
			tv_month.setBackgroundResource(R.drawable.gray_shape);
			recentSevenDays();		
			break;
		case R.id.tv_month:
			function=2;
			tv_today.setBackgroundResource(R.drawable.gray_shape);
			tv_week.setBackgroundResource(R.drawable.gray_shape);
			tv_month.setBackgroundResource(R.drawable.green_shape);
			recentAMonth();
			break;
		default:
			break;
		}
	}
	/**
	 * Builds a fresh picker on every call, with year, month and day wheels limited to
	 * 2016-01-01..2030-12-31 and starting at today. The callback turns the picked day into 00:00
	 * for a start or 23:55 for an end.
	 */
	private void setTime(){
			Calendar selectedDate = Calendar.getInstance();//系统当前时间
			Calendar startDate = Calendar.getInstance();
			startDate.set(2016, 0, 1);
			Calendar endDate = Calendar.getInstance();
			endDate.set(2030, 11, 31);
			//时间选择器
			timePickerBuilder = new TimePickerBuilder(SelectTimeActivity.this, new OnTimeSelectListener() {
				@Override
				public void onTimeSelect(Date date, View v) {//选中事件回调
					switch (label) {
					case 1:
						tv_start_time.setText(getTime(date));
						startTime=defineStart(date);
						break;
					case 2:
						tv_finish_time.setText(getTime(date));
						endTime=defineEnd(date);
						break;
					default:
						break;
					}				
				}
			})
					.setType(new boolean[]{ true, true, true, false, false, false})
					.setCancelText(getString(R.string.cancel))//取消按钮文字
					.setSubmitText(getString(R.string.ok))//确认按钮文字
					.setTitleSize(15)//标题文字大小
					.setOutSideCancelable(false)//点击屏幕，点在控件外部范围时，是否取消显示
					.isCyclic(true)//是否循环滚动
					.setSubmitColor(Color.rgb(3, 199, 119))//确定按钮文字颜色
					.setCancelColor(Color.rgb(3, 199, 119))//取消按钮文字颜色
					.setTitleBgColor(Color.WHITE)//标题背景颜色
					.setBgColor(Color.WHITE)//滚轮背景颜色
					.setDate(selectedDate)// 如果不设置的话，默认是系统时间
					.setRangDate(startDate,endDate)//起始终止年月日设定
					.setLabel(getString(R.string.year),getString(R.string.month),getString(R.string.day),"时","分","秒")
					.isCenterLabel(false) //是否只显示中间选中项的label文字，false则每项item全部都带有label。
					.isDialog(true);//是否显示为对话框样式
			timePickerView = timePickerBuilder.build();
			Dialog dialog = timePickerView.getDialog();
			if (dialog != null) {	
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT,//默认全屏
						FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
				params.leftMargin = 0;
				params.rightMargin = 0;
				timePickerView.getDialogContainerLayout().setLayoutParams(params);
				Window dialogWindow = dialog.getWindow();
				if (dialogWindow != null) {
					dialogWindow.setWindowAnimations(R.style.picker_view_slide_anim);//修改动画样式
					dialogWindow.setGravity(Gravity.BOTTOM);//改成Bottom,底部显示
					dialogWindow.setDimAmount(0.1f);//设置灰度
				}
			}
			timePickerView.show();
	}
	private String getTime(Date date){
		SimpleDateFormat sf=new SimpleDateFormat("yyyy-MM-dd");
		return sf.format(date);
	}
	/**
	 * Today spans 00:00:00 to 23:55:00 local time, the same bounds that defineStart and defineEnd
	 * give a custom day.
	 */
	private void getToday(){
		//将今天的开始时间和结束时间存起来
		Calendar cal=Calendar.getInstance();
		cal.setTime(new Date());
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 55);
		cal.set(Calendar.SECOND, 0);
		Date end=cal.getTime();
		endTime=end.getTime();
		cal.setTime(new Date());
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		Date start=cal.getTime();
		startTime=start.getTime();
		log("今日--"+startTime+"\n"+endTime);
	}
	/**
	 * The start is today's midnight minus a fixed 604,800,000 ms (7 x 24 h, which still fits in an
	 * int). The end is the current moment, not the end of today.
	 */
	public void recentSevenDays(){
		Calendar cal=Calendar.getInstance();
		Date end=new Date();
		endTime=end.getTime();
		cal.setTime(end);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		Date nowDateZ = cal.getTime();
		startTime=nowDateZ.getTime()-60*60*24*7*1000;	
	}	
	/**
	 * Unlike recentSevenDays, this goes back 30 calendar days with Calendar.add, so a
	 * daylight-saving change keeps the start at midnight. The end is again the current moment.
	 */
	public void recentAMonth(){
		Calendar cal=Calendar.getInstance();
		Date end=new Date();
		endTime=end.getTime();
		cal.setTime(end);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		Date nowDate=cal.getTime();
		Calendar calen = Calendar.getInstance();
		calen.setTime(nowDate);
		calen.add(Calendar.DATE, -30);//30天
		Date dDate = calen.getTime();
		startTime=dDate.getTime();
	}

	//打印
	private void log(String str){
		Log.e("时间", str);
	}
	//转换格式
	private List<String> change(String str){
		String[] string=str.split("-");
		List<String> list=new ArrayList<>();
		for(int i=0;i<string.length;i++){			
			list.add(string[i].replace('.', '-'));
		}		
		return list;
	}
	 
	/**
	 * 时间戳转化为时间
	 * @param time
	 */
	private String timeToTime(long time){
		SimpleDateFormat sf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date=new Date(time);
		return sf.format(date);
	}
	/**
	 * 自定义开始时间
	 * @param date
	 */
	private long defineStart(Date date){
		Calendar cal=Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY,0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		Date start=cal.getTime();
		return start.getTime();
	}
	/**
	 * 自定义结束时间
	 * @param date
	 */
	private long defineEnd(Date date){
		Calendar cal=Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY,23);
		cal.set(Calendar.MINUTE, 55);
		cal.set(Calendar.SECOND, 0);
		Date end=cal.getTime();
		return end.getTime();
	}
}
