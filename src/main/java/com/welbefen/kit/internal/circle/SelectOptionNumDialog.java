/*
 * Shows a titled dialog that lists text options as stacked rows with divider lines and reports the
 * tapped option to a callback. onCreate inflates the layout and builds one row per option inside
 * its scroll view, then attaches click handlers to every row. Each option row carries its own text
 * as its tag, which is what the callback receives together with the dialog itself.
 */
package com.welbefen.kit.internal.circle;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.welbefen.kit.R;
import com.welbefen.kit.ui.widget.MXVariableTextView;

import java.util.List;

public class SelectOptionNumDialog extends Dialog{
	
	/**
	 * Size values given to layout parameters and padding are in pixels; the text size is passed to
	 * setTextSize without a unit.
	 */
	private static int OPTION_HEIGHT=100;
	private static int OPTION_PARENT_MAX_HEIGHT=500;
	private static int OPTION_TEXT_SIZA=20;
	private static String OPTION_LINE_CORLOR="#e6e6e6";
	private static int OPTION_LINE_HEIGHT=2;
	private static int OPTION_TEXT_PADDING_LEFT=40;
	/**
	 * With more options than this, the scroll area is fixed at OPTION_PARENT_MAX_HEIGHT and
	 * scrolls; otherwise the layout's own height is kept.
	 */
	private static int OPTION_SHOW_MAX_NUM=5;
	
	

	public interface OptionClickListener{
		public void selectOption(SelectOptionNumDialog dialog, String option);
	}

	/**
	 * Called with the dialog itself; the code shown never dismisses the dialog after a pick.
	 */
	private OptionClickListener listener;
	
	private String title;
	private List<String> options;
	private Context mContext;
    private LinearLayout optionParent;
	
	public SelectOptionNumDialog(Context context,String title,List<String> options,OptionClickListener listener){
		super(context);
		this.mContext=context;
		this.title=title;
		this.options=options;
		this.listener=listener;
	}
	
	public SelectOptionNumDialog(Context context, int theme,String title,List<String> options,OptionClickListener listener) {
		super(context, theme);
		this.mContext=context;
		this.title=title;
		this.options=options;
		this.listener=listener;
	}

	protected SelectOptionNumDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener,String title,List<String> options,OptionClickListener listener) {
		super(context, cancelable, cancelListener);
		this.mContext=context;
		this.title=title;
		this.options=options;
		this.listener=listener;
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// initDialog must come first because it creates optionParent, which setOptionClick walks.
		initDialog();
		
		setOptionClick();
		
	}
	
	 private void initDialog(){
		  setContentView(R.layout.mx_circle_new_poll_select_num);
		  setTitle(this.title);
		  
		  ScrollView optionsScorllview = (ScrollView) findViewById(R.id.mx_dialog_options);
		  
		  // Any children from the layout are cleared, so the scroll view holds only the generated
		  // option list.
		  optionsScorllview.removeAllViews();   
		  
		  optionParent = new LinearLayout(mContext);
		  
		  optionsScorllview.addView(optionParent);
		  
		  optionParent.setOrientation(LinearLayout.VERTICAL);
		  
		  ViewGroup.LayoutParams lp=optionsScorllview.getLayoutParams();
		  if(this.options.size()>OPTION_SHOW_MAX_NUM){
			  lp.height=OPTION_PARENT_MAX_HEIGHT;
			  optionsScorllview.setLayoutParams(lp);
		  }
		  
		  // Each option adds two children, a tagged text row and an untagged divider, so 3 options
		  // produce 6 children.
		  for(String option:this.options){
			  MXVariableTextView optionTextView=new MXVariableTextView(this.mContext);
			  View line=new View(this.mContext);
			  line.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, OPTION_LINE_HEIGHT));
			  line.setBackgroundColor(Color.parseColor(OPTION_LINE_CORLOR));
			  optionTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,OPTION_HEIGHT));
			  optionTextView.setTag(option);
			  optionTextView.setGravity(Gravity.CENTER_VERTICAL);
			  optionTextView.setText(option);
			  optionTextView.setTextSize(OPTION_TEXT_SIZA);
			  optionTextView.setPadding(OPTION_TEXT_PADDING_LEFT, 0, 0, 0);
			  optionParent.addView(optionTextView);
			  optionParent.addView(line);
		  }
	 }
	 
	 private void setOptionClick(){
		 int childCount=optionParent.getChildCount();
		 for(int i=0;i<childCount;i++){
			 optionParent.getChildAt(i).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						String tag=(String) v.getTag();
		            	// Dividers have no tag, so taps on them are ignored; a row's tag is its
		            	// option text.
		            	if(tag!=null){
			            	listener.selectOption(SelectOptionNumDialog.this, tag);
		            	}
					}
				});
		 }
	 }

}
